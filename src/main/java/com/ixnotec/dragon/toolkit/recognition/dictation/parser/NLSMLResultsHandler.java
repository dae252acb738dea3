/*
 * Builds dictation and interpretation results from a recognizer's XML result while a SAX parser
 * streams it in. startElement pushes each open element name onto tokenStack, and getParsingState
 * rescans that stack to decide what the current element or text means. Element starts create
 * sentences, words, slots and interpretations, characters fills in word text and values, and
 * endElement checks nesting and finishes work at closing tags. Within each interpretation, closing
 * the alternatives block picks one sentence, closing a slot files its sentence under the slot
 * name, and closing the interpretation assembles its pieces. The two getters read what was
 * accumulated once parsing has finished.
 */
package com.ixnotec.dragon.toolkit.recognition.dictation.parser;

import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.recognition.dictation.Sentence;
import com.ixnotec.dragon.toolkit.recognition.dictation.Token;
import com.ixnotec.dragon.toolkit.recognition.dictation.internal.DictationResultImpl;
import com.ixnotec.dragon.toolkit.recognition.dictation.internal.SentenceImpl;
import com.ixnotec.dragon.toolkit.recognition.dictation.internal.TokenImpl;
import com.ixnotec.dragon.toolkit.recognition.interpretation.Interpretation.RawPiece;
import com.ixnotec.dragon.toolkit.recognition.interpretation.Interpretation.RawPiece.Type;
import com.ixnotec.dragon.toolkit.recognition.interpretation.InterpretationImpl;
import com.ixnotec.dragon.toolkit.recognition.interpretation.InterpretationResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class NLSMLResultsHandler extends DefaultHandler implements XMLSaxParser.ResultsHandler {
    /**
     * Names of the currently open elements, outermost at the bottom. Input elements are stored as
     * input_postItn or input_preItn according to their type attribute, and a word_alternative
     * under word_alternatives is stored twice.
     */
    private Stack<String> tokenStack = new Stack<String>();
    /**
     * One chosen sentence per closed alternatives block, in document order; set to null when an
     * end tag does not match the open element.
     */
    private ArrayList<SentenceImpl> sentences = new ArrayList<SentenceImpl>();
    /**
     * Text of each direct child of the audio statistics element, keyed by element name.
     */
    private Map<String, String> extraInformation = new HashMap<String, String>();

    public static final String ELEM_RESULT = "result";
    public static final String ELEM_INTERPRETATION = "interpretation";
    public static final String ELEM_INPUT_POSTITN = "input_postItn";
    public static final String ELEM_INPUT_PREITN = "input_preItn";
    public static final String ELEM_INPUT = "input";
    public static final String ELEM_SWI_LITERAL = "SWI_literalTimings";
    public static final String ELEM_AUDIO_STATIS = "NSS_Audio_Statistics";
    public static final String ELEM_WORD = "word";
    public static final String ELEM_ALTERNATIVES = "alternatives";
    public static final String ELEM_WORD_ALTERNATIVES = "word_alternatives";
    public static final String ELEM_WORD_ALTERNATIVE = "word_alternative";
    public static final String ELEM_SLOT = "slot";
    public static final String ELEM_SWI_MEANING_FILLERS = "SWI_meaning_fillers";
    public static final String ELEM_DETAILS = "details";
    public static final String ELEM_FILL = "fill";
    public static final String ELEM_SLOT_TYPE = "SLOT_TYPE";

    public static final String ATTR_START = "start";
    public static final String ATTR_END = "end";
    public static final String ATTR_CONFIDENCE = "confidence";
    public static final String ATTR_POST_ITN = "post-itn";
    public static final String ATTR_PRE_ITN = "pre-itn";
    public static final String ATTR_INPUTAUDIOLENGTH = "InputAudioLength";
    public static final String ATTR_WORD_ID = "wordId";
    public static final String ATTR_TYPE = "type";
    private static final String ATTR_NAME = "name";

    public static final String WORD_ALTERNATIVE_TYPE_HOMOPHONE = "homophone";
    // Hashtable<wordId, Hashtable<type, List<value>>>
    private Hashtable<Integer, Hashtable<String,List<String>>> _wordAlternativeTable = new Hashtable<Integer, Hashtable<String,List<String>>>();
    /**
     * Attributes and text of the word_alternative being parsed, held from its start to its end and
     * reset after each one is stored.
     */
    private int _wordAlternativeWordId = 0;
    private String _wordAlternativeType = null;
    private String _wordAlternativeValue = null;

    /**
     * States returned by getParsingState for the open-element path.
     */
    public static final int PARSING_NONE = 0;
    public static final int PARSING_RESULT = 1;
    public static final int PARSING_EXTRA_INFO = 2;
    public static final int PARSING_INTERPRETATION = 3;
    public static final int PARSING_SWI_LITERAL = 4;
    public static final int PARSING_INPUT_POSTITN = 5;
    public static final int PARSING_INPUT_PREITN = 6;
    public static final int PARSING_SWI_WORD = 7;
    public static final int PARSING_POSTITN_WORD = 8;
    public static final int PARSING_PREITN_WORD = 9;
    public static final int PARSING_ALTERNATIVES = 4;
    private static final int PARSING_SLOT_WORD = 18;
    private static final int PARSING_SLOT = 17;
    private static final int PARSING_SWI_MEANING_FILLERS = 16;
    private static final int PARSING_DETAILS = 20;
    private static final int PARSING_DETAILS_FILL = 21;
    private static final int PARSING_WORD_ALTERNATIVES = 22;
    private static final int PARSING_SLOT_TYPE = 19;

    /**
     * Candidate sentences of the current alternatives block; pickSentence chooses one and clears
     * all three.
     */
    private SentenceImpl SWISentence = null;
    private SentenceImpl postItnSentence = null;
    private SentenceImpl preItnSentence = null;
    /**
     * Confidence of the current interpretation element, copied into each sentence created inside
     * it; reset to 0.0 by pickSentence and pickFiller.
     */
    private double sentenceConfidence = 0.0;

    /**
     * Slot sentences grouped by slot name over the whole document; pickInterp builds a dictation
     * result from them for each slot closed in a fill string.
     */
    private HashMap<String, ArrayList<SentenceImpl>> _fillerSentences
      = new HashMap<String, ArrayList<SentenceImpl>>();

    private List<InterpretationImpl> _interpretations
      = new ArrayList<InterpretationImpl>();
    /**
     * Interpretation being built between its start and end tags; null outside one.
     */
    private InterpretationImpl _interpretation = null;
    /**
     * Sentence and name of the slot being parsed; both are set only when the slot has a non-empty
     * name attribute.
     */
    private SentenceImpl _slotSentence = null;
    private String _slotKey = null;
    /**
     * Holds the token for the first piece of a token's space-split text and null for later pieces,
     * so fill-string words map to tokens by position.
     */
    private class TokenTemp
    {
      Token _token;

      TokenTemp(Token token, String symbol) {
        _token = token;
      }
    }
    /**
     * Text of the fill element inside details; when it is set, pickInterp lays out pieces by it
     * instead of by token order.
     */
    private String _details_fill_str = null;

    /**
     * Name, text and confidence of the current direct child of details, stored as a slot on the
     * interpretation when that child closes.
     */
    private String _currentSlotName = null;
    private String _currentSlotValue = null;
    private double _currentSlotConfidence = 0.0;

    /**
     * Checked before startElement pushes the result element, so the stack must still be empty;
     * result must be the outermost element.
     */
    private void startElementResult() throws SAXException {
      if (tokenStack.size() != 0) {
        throw new SAXException("StartElement> Found result but it is not the first token.");
      }
    }

    /**
     * Leaves the previous value when the attribute is absent; a malformed number throws an
     * unchecked exception out of the SAX callback.
     */
    private void setSentenceConfidence(Attributes attributes) throws SAXException {
      if (attributes.getLength() > 0 && attributes.getValue(ATTR_CONFIDENCE) != null) {
        sentenceConfidence = Double.parseDouble(attributes.getValue(ATTR_CONFIDENCE));
      }
    }

    /**
     * Requires at least three attributes and parses start and end as long and confidence as
     * double; an absent or non-numeric value throws an unchecked exception. The token starts with
     * empty text, which setWordText fills when the word's characters arrive.
     */
    private void createWord(Sentence sentence, Attributes attributes) throws SAXException {
      if (attributes.getLength() < 3) {
        throw new SAXException("sentences is empty or attributes is missing in createWord!");
      } else {

        long start_time = Long.parseLong(attributes.getValue(ATTR_START));
        long end_time = Long.parseLong(attributes.getValue(ATTR_END));
        double confidence = Double.parseDouble(attributes.getValue(ATTR_CONFIDENCE));

        TokenImpl token = new TokenImpl("", start_time, end_time, confidence);
        ((SentenceImpl)sentence).appendTokenToSentence(token);
      }
    }

    /**
     * Sets the text of the last token, which is the one createWord appended for the open word
     * element.
     */
    private void setWordText(Sentence sentence, String inputString) throws SAXException {
      if (sentence.size() == 0) {
        throw new SAXException("sentence is empty in setWord!");
      } else {
        ((TokenImpl)sentence.tokenAt(sentence.size()-1)).setWord(inputString);
      }
    }

    /**
     * Precedence is post-ITN, then SWI literal, then pre-ITN. The chosen sentence, which is null
     * if none was built, becomes the interpretation's inner sentence and is appended to sentences.
     * The candidates and confidence are then cleared for the next block.
     */
    private void pickSentence() {
      SentenceImpl sentence = null;
      if (postItnSentence!=null)
        sentence = postItnSentence; //Should use Post-Itn Sentence if avaiable
      else
      {
        if (SWISentence != null)
          sentence = SWISentence; //Use SWI Sentence if avaiable
        else if (preItnSentence != null)
          sentence = preItnSentence; //Use Pre-Itn Sentence only when SWI and Post-Itn are not avaiable
      }

      _interpretation.setInnerSentence(sentence);
      sentences.add(sentence);

      SWISentence = null;
      postItnSentence = null;
      preItnSentence = null;
      sentenceConfidence = 0.0;
    }

    /**
     * Runs at each slot end tag. It files the slot's sentence under its name, appending when the
     * name repeats, and clears the slot state even when nothing was filed.
     */
    private void pickFiller() {
      if (null != _slotKey && null != _slotSentence)
      {
        ArrayList<SentenceImpl> asimp;
        if (!_fillerSentences.containsKey(_slotKey))
        {
          asimp = new ArrayList<SentenceImpl>();
          _fillerSentences.put(_slotKey, asimp);
        }
        else
        {
          asimp = _fillerSentences.get(_slotKey);
        }

        asimp.add(_slotSentence);
      }

      _slotKey = null;
      _slotSentence = null;
      sentenceConfidence = 0.0;
    }

    /**
     * Runs at each interpretation end tag and turns the inner sentence into the interpretation's
     * ordered pieces, either guided by the fill string or token by token.
     */
    private void pickInterp()
    {
      if (null != _details_fill_str && null != _interpretation.getInnerSentence())
      {
        Sentence sentence = _interpretation.getInnerSentence();
        // Each token's text, taken from toString, is split on spaces. The first piece keeps the
        // token and the rest hold null, so a multi-word token takes several fill positions.
        ArrayList<TokenTemp> tokenTemps = new ArrayList<TokenTemp>();

        for (int i = 0, end = sentence.size(); i < end; i++)
        {
          Token token = sentence.tokenAt(i);
          String token_string = token.toString();
          String[] token_split = token_string.split(" ");

          boolean begin = true;
          for (String tok: token_split) {
            tokenTemps.add(new TokenTemp(begin ? token : null, tok));
            begin = false;
          }
        }

        String slot = null;
        // Walks the fill words. "[name]" opens a slot, and "[/name]" adds the dictation result
        // built from that slot's filler sentences. Any other word consumes one position and adds a
        // TOKEN piece only if it is not "*" and its position holds a token. For tokens "call" and
        // "John Smith" the positions are [call, John Smith, null], so the fill "call [name]
        // [/name] * *" yields a call piece, then the name slot piece, and nothing for either "*".
        String[] fills = _details_fill_str.split(" ");
        int index = 0;
        int nbfills = fills.length;
        for (int i = 0; i < nbfills; i++)
        {
          String fill = fills[i];
          if (fill.startsWith("[") && fill.endsWith("]") && !fill.startsWith("[/"))
          {
            slot = fill.substring(1, fill.length() - 1);
          }
          else if (fill.startsWith("[/") && fill.endsWith("]"))
          {
            DictationResultImpl dr = new DictationResultImpl(_fillerSentences.get(slot), null);
            RawPiece raw = new RawPiece(Type.DICTATION_RESULT, slot, dr);

            _interpretation.addPiece(raw);
            _interpretation.addSlot(slot, dr);

            slot = null;
          }
          else
          {
            Token tok = null;
            String str = "";

            if (!fill.equals("*")) {
              tok = index<tokenTemps.size() ? tokenTemps.get(index)._token : null;
            }

            if (tok != null) {
              RawPiece raw = new RawPiece(Type.TOKEN, str, tok);
              _interpretation.addPiece(raw);
            }

            index++;
          }
        }
      }
      else {
        // Without a fill string, every token of the inner sentence becomes a TOKEN piece in order.
        Sentence sentence = _interpretation.getInnerSentence();
        if (null != sentence) {
          for (int i = 0; i < sentence.size(); i++) {
            Token tok = sentence.tokenAt(i);
            RawPiece raw = new RawPiece(Type.TOKEN, "", tok);

            _interpretation.addPiece(raw);
          }
        }
      }

      // The interpretation and the fill string are cleared whether or not the interpretation was
      // kept.
      if (null != _interpretation.getInnerSentence()) {
        _interpretations.add(_interpretation); // Only add interpretation if it has an inner sentence
      }
      _interpretation = null;
      _details_fill_str = null;
    }

    /**
     * Replays the open-element path from the outermost element through a small state machine. An
     * element with no transition from the current state leaves that state unchanged. Audio
     * statistics returns PARSING_EXTRA_INFO only when it is second from the top, that is, when the
     * innermost element is its direct child. Example: result, interpretation, SWI_literalTimings,
     * word gives PARSING_SWI_WORD.
     */
    private int getParsingState() {
      int state = PARSING_NONE;
      for (int i=0; i<tokenStack.size(); i++) {
        if (tokenStack.get(i).equals(ELEM_RESULT))
          state = PARSING_RESULT;
        else if ((state == PARSING_RESULT) && tokenStack.get(i).equals(ELEM_AUDIO_STATIS)) {
          if (i == tokenStack.size() - 2)
            return PARSING_EXTRA_INFO;
          else
            state = PARSING_RESULT;
        }
        else if ((state == PARSING_RESULT) && tokenStack.get(i).equals(ELEM_INTERPRETATION))
          state = PARSING_INTERPRETATION;
        else if ((state == PARSING_INTERPRETATION) && tokenStack.get(i).equals(ELEM_SWI_LITERAL))
          state = PARSING_SWI_LITERAL;
        else if ((state == PARSING_INTERPRETATION) && tokenStack.get(i).equals(ELEM_ALTERNATIVES))
          state = PARSING_ALTERNATIVES;
        else if ((state == PARSING_INTERPRETATION) && tokenStack.get(i).equals(ELEM_SWI_MEANING_FILLERS))
          state = PARSING_SWI_MEANING_FILLERS;
        else if ((state == PARSING_SWI_MEANING_FILLERS) && tokenStack.get(i).equals(ELEM_SLOT))
          state = PARSING_SLOT;
        else if ((state == PARSING_SWI_LITERAL) && tokenStack.get(i).equals(ELEM_WORD))
          state = PARSING_SWI_WORD;
        else if (((state == PARSING_SWI_LITERAL) || (state == PARSING_SWI_MEANING_FILLERS)) && tokenStack.get(i).equals(ELEM_INPUT_POSTITN))
          state = PARSING_INPUT_POSTITN;
        else if ((state == PARSING_INPUT_POSTITN) && tokenStack.get(i).equals(ELEM_WORD))
          state = PARSING_POSTITN_WORD;
        else if ((state == PARSING_INPUT_POSTITN) && tokenStack.get(i).equals(ELEM_WORD_ALTERNATIVES))
          state = PARSING_WORD_ALTERNATIVES;
        else if (((state == PARSING_SWI_LITERAL) || (state == PARSING_SWI_MEANING_FILLERS)) && tokenStack.get(i).equals(ELEM_INPUT_PREITN))
          state = PARSING_INPUT_PREITN;
        else if ((state == PARSING_INPUT_PREITN) && tokenStack.get(i).equals(ELEM_WORD))
          state = PARSING_PREITN_WORD;
        else if ((state == PARSING_SLOT) && tokenStack.get(i).equals(ELEM_WORD))
          state = PARSING_SLOT_WORD;
        else if ((state == PARSING_INTERPRETATION) && tokenStack.get(i).equals(ELEM_SLOT_TYPE))
          state = PARSING_SLOT_TYPE;
        else if ((state == PARSING_INTERPRETATION) && tokenStack.get(i).equals(ELEM_DETAILS))
          state = PARSING_DETAILS;
        else if ((state == PARSING_DETAILS) && tokenStack.get(i).equals(ELEM_FILL))
          state = PARSING_DETAILS_FILL;
      }

      return state;
    }

    /** Called by the SAX parser when element tags are encountered in the XML. */
    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException {
        Logger.debug(this, "Received startElement "+localName);

        // Dispatch keys on localName. State checks in this method run before the element is
        // pushed, so they describe its parent.
        if (localName.equals(ELEM_RESULT)) {
          startElementResult();

        } else if (localName.equals(ELEM_INTERPRETATION)) {
          // Create a new interpretation object
          setSentenceConfidence(attributes);
          // Uses the confidence attribute if present, otherwise whatever sentenceConfidence still
          // holds.
          _interpretation = new InterpretationImpl(sentenceConfidence);

        } else if (localName.equals(ELEM_SWI_LITERAL)) {
          // createSentence
          SWISentence = new SentenceImpl();
          SWISentence.setConfidenceScore(sentenceConfidence);

        }
        // Word Alternatives
        else if (localName.equals(ELEM_WORD_ALTERNATIVE)) {
          // Handle the case when '<word_alternative>' is present
          if ( PARSING_WORD_ALTERNATIVES == getParsingState() ) {
            // startElementWordAlternative pushes its own stack entry before the push at the end of
            // this method, so the element gets two entries; endElement and
            // endElementWordAlternative each pop one.
            startElementWordAlternative(attributes);
          }
        }
        else if (localName.equals(ELEM_INPUT)) {//localName can be "ELEM_INPUT_POSTITN" or "ELEM_INPUT_PREITN" in the expected mode
          // The name is rewritten so that getParsingState can tell post-ITN words from pre-ITN
          // words, and endElement maps it back to input before matching the end tag. An input of
          // any other type keeps the plain name and creates no sentence.
          if (attributes.getLength() > 0 && attributes.getValue(ATTR_TYPE) != null) {
            if (attributes.getValue(ATTR_TYPE).equals(ATTR_POST_ITN)) {
              localName = ELEM_INPUT_POSTITN;
              postItnSentence = new SentenceImpl();
              postItnSentence.setConfidenceScore(sentenceConfidence);
            }
            else if (attributes.getValue(ATTR_TYPE).equals(ATTR_PRE_ITN)) {
              localName = ELEM_INPUT_PREITN;
              preItnSentence = new SentenceImpl();
              preItnSentence.setConfidenceScore(sentenceConfidence);
            }

            // Inside a slot, the input's confidence attribute becomes the slot sentence's
            // confidence, so the attribute must be present and numeric here.
            if (null != _slotSentence) {
              double f = Double.parseDouble(attributes.getValue(ATTR_CONFIDENCE));
              _slotSentence.setConfidenceScore(f);
            }
          }
        } else if (localName.equals(ELEM_SLOT)) {
          // A slot without a non-empty name attribute leaves the slot state unset, so its words
          // are skipped and its end files nothing.
          int len = attributes.getLength();
          String slotKey = attributes.getValue(ATTR_NAME);

          if (0 < len && null != slotKey && !slotKey.equals("")) {
            _slotKey = slotKey;
            _slotSentence = new SentenceImpl();
          }
        }
        else if (localName.equals(ELEM_WORD)) {
          // A word under any other parent creates no token.
          if (getParsingState()==PARSING_SWI_LITERAL) {
            createWord(SWISentence, attributes);
          } else if (getParsingState()==PARSING_INPUT_POSTITN) {
            createWord(postItnSentence, attributes);
          } else if (getParsingState()==PARSING_INPUT_PREITN) {
            createWord(preItnSentence, attributes);
          } else if (getParsingState()==PARSING_SLOT && null != _slotSentence) {
            createWord(_slotSentence, attributes);
          }
        }

        // A direct child of details records its name and optional confidence; endElement stores
        // them as a slot when that child closes.
        if (PARSING_DETAILS == getParsingState()) {
          _currentSlotName = localName;
          if ( (attributes.getLength() > 0) && (attributes.getValue(ATTR_CONFIDENCE) != null) ) {
            _currentSlotConfidence = Double.parseDouble(attributes.getValue(ATTR_CONFIDENCE));
          }
        }

        tokenStack.push(localName);
    }

    /** Called by the SAX parser when element end tags are encountered in the XML.*/
    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        Logger.debug(this , "Received endElement "+localName);
        String topElement;

        // Pops before matching, so later state checks in this method see the parent of the closing
        // element.
        topElement = tokenStack.pop();

        if (topElement.equals(ELEM_INPUT_POSTITN) || topElement.equals(ELEM_INPUT_PREITN))
          topElement = ELEM_INPUT;

        // On a mismatch both result fields are nulled and handling of this tag stops; later tags
        // are still processed against the shortened stack.
        if (!topElement.equals(localName)) {
          // Invalid XML : Invalid the results
          sentences = null;
          extraInformation = null;
          return;
        }

        if (localName.equals(ELEM_SLOT)) {
          pickFiller();
        }

        if (localName.equals(ELEM_INTERPRETATION))
          pickInterp();

        // Word alternatives are merged into the post-ITN sentence before pickSentence may choose
        // it.
        if (localName.equals(ELEM_ALTERNATIVES)) {
            mergeWordAlternatives();
            pickSentence();
        }

        // Fires when the closing element was a direct child of details, fill included, and stores
        // its name with the last text and confidence seen.
        if (PARSING_DETAILS == getParsingState()) {
          _interpretation.addSlot(_currentSlotName, _currentSlotValue, _currentSlotConfidence);
        }

        // Handling Word Alternatives
        if (localName.equals(ELEM_WORD_ALTERNATIVE)) {
          // Runs after the pop above, so the remaining top must be the extra entry pushed by
          // startElementWordAlternative.
          endElementWordAlternative();
        }

    }

    /** Called by the SAX parser when character data is encountered in the XML. */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        Logger.debug(this , "Received characters: "+new String(ch, start, length));
        StringBuffer buf = new StringBuffer(length);
        buf.append(ch, start, length);

        // The state is taken with the current element already pushed, so a word's text goes to the
        // sentence of its enclosing literal or input block. Each call replaces the stored value
        // instead of appending to it.
        int nParsingState = getParsingState();
        if (nParsingState == PARSING_EXTRA_INFO) {
          // Audio statistics text is keyed by element name, and InputAudioLength is also stored
          // under "IAL".
          String tok = tokenStack.peek();
          if (tok.equals(ATTR_INPUTAUDIOLENGTH))
            extraInformation.put("IAL", new String(buf));

          extraInformation.put(tok, new String(buf));
        } else if (nParsingState == PARSING_SWI_WORD) {
          setWordText(SWISentence, new String(buf));
        } else if (nParsingState == PARSING_POSTITN_WORD) {
          setWordText(postItnSentence, new String(buf));
        } else if (nParsingState == PARSING_PREITN_WORD) {
          setWordText(preItnSentence, new String(buf));
        } else if (nParsingState == PARSING_SLOT_WORD) {
          if (null != _slotSentence)
            setWordText(_slotSentence, new String(buf));
        } else if (nParsingState == PARSING_SLOT_TYPE) {
          _interpretation.setSlotType(new String(buf));
        } else if (nParsingState == PARSING_DETAILS_FILL) {
          // Fill text is both the layout string for pickInterp and the slot value stored when fill
          // closes.
          _details_fill_str = new String(buf);
          _currentSlotValue = new String(buf);
        } else if (nParsingState == PARSING_DETAILS) {
          _currentSlotValue = new String(buf);
        }
        // Handle "Word Alternatives"
        else if (nParsingState == PARSING_WORD_ALTERNATIVES) {
          _wordAlternativeValue = new String(buf);
        }
      }


    // Merge the word alternatives
    private void mergeWordAlternatives()
      throws SAXException
    {
      // Nothing is done without alternatives; otherwise a post-ITN sentence is required. Homophone
      // values go to addHomophone and every other type goes to addSpokenForm with that type. The
      // table is cleared so the next block starts empty.
      if (_wordAlternativeTable.size() == 0) {
        return;
      }
      if (postItnSentence == null) {
        throw new SAXException("There is no Post-ITN sentence in current context for word alternatives");
      }
      Iterator<Entry<Integer,Hashtable<String,List<String>>>> itr = _wordAlternativeTable.entrySet().iterator();
      while ( itr.hasNext() ) {
        Entry<Integer,Hashtable<String,List<String>>> entry = itr.next();
        TokenImpl tokenImpl = (TokenImpl) postItnSentence.tokenAt(entry.getKey().intValue());
        Iterator<Entry<String, List<String>>> idxItr = entry.getValue().entrySet().iterator();
        while ( idxItr.hasNext() ) {
          Entry<String,List<String>> typeEntry = idxItr.next();
          String type = typeEntry.getKey();
          Iterator<String> valIter = typeEntry.getValue().iterator();
          while ( valIter.hasNext() ) {
            String value = valIter.next();
            if ( type.equals(WORD_ALTERNATIVE_TYPE_HOMOPHONE) ) {
              tokenImpl.addHomophone(value);
            }
            else {
              tokenImpl.addSpokenForm(type, value);
            }
          }
        }
      }
      _wordAlternativeTable.clear();
    }

    // Handle the start of "word_alternative" element
    private void startElementWordAlternative(Attributes attributes)
      throws SAXException
    {
      // Called before startElement pushes this element, so the top must be the enclosing
      // word_alternatives.
      if ( tokenStack.isEmpty() || !tokenStack.peek().equals(ELEM_WORD_ALTERNATIVES) ) {
        throw new SAXException("StartElement> The word_alternative token was found without a " + ELEM_WORD_ALTERNATIVES + " being opened before.");
      }
      else {
        tokenStack.push(ELEM_WORD_ALTERNATIVE);
      }
      String wordIdStr = attributes.getValue(ATTR_WORD_ID);
      String type = attributes.getValue(ATTR_TYPE);
      if ( wordIdStr == null ) {
        throw new SAXException("StartElement> There is no " + ATTR_WORD_ID + " associated with this " + ELEM_WORD_ALTERNATIVE + ".");
      }
      if ( type == null ) {
        throw new SAXException("StartElement> There is no " + ATTR_TYPE + " associated with this " + ELEM_WORD_ALTERNATIVE + ".");
      }
      // Both wordId and type are required; a non-integer wordId is rethrown as a SAXException
      // carrying the original cause.
      try {
        _wordAlternativeWordId = Integer.parseInt(wordIdStr);
        _wordAlternativeType = type;
      }
      catch ( NumberFormatException e ) {
        throw new SAXException("StartElement> Could not parse the wordId : " + wordIdStr, e);
      }
    }

    // Handle the end of "word_alternative" element
    private void endElementWordAlternative()
      throws SAXException
    {
      if ( tokenStack.isEmpty() || tokenStack.peek() != ELEM_WORD_ALTERNATIVE ) {
        throw new SAXException("End Element> The top of the stack does not contain the token " + ELEM_WORD_ALTERNATIVE );
      }
      // The value comes from characters under this element. Values collect in a list per word id
      // and type, so repeated alternatives of one kind keep document order.
      if ( _wordAlternativeValue == null ) {
        throw new SAXException("Did not get any character from " + ELEM_WORD);
      }
      Hashtable<String,List<String>> htByWordId = _wordAlternativeTable.get(_wordAlternativeWordId);
      if ( htByWordId == null ) {
        htByWordId = new Hashtable<String,List<String>>();
        _wordAlternativeTable.put(_wordAlternativeWordId,htByWordId);
      }
      List<String> values = htByWordId.get(_wordAlternativeType);
      if ( values == null ) {
        values = new LinkedList<String>();
        htByWordId.put(_wordAlternativeType, values);
      }
      values.add(_wordAlternativeValue);
      // Resets for the next word_alternative and then removes the extra stack entry.
      _wordAlternativeWordId = 0;
      _wordAlternativeType = null;
      _wordAlternativeValue = null;

      tokenStack.pop();
    }

    /**
     * Wraps the accumulated sentences and audio statistics; both are null if an end tag ever
     * mismatched.
     */
    @Override
    public DictationResultImpl getDictationResult() {
        return new DictationResultImpl(sentences, extraInformation);
    }

    /**
     * Returns null when no interpretation with an inner sentence was recorded.
     */
    @Override
    public InterpretationResult getInterpretationResult() {
        if (_interpretations != null && _interpretations.size() > 0)
            return new InterpretationResult(_interpretations, extraInformation);
        return null;
    }
}
