/*
 * Parses a bundled raw XML resource with dom4j as soon as it is constructed: the constructor opens
 * the resource stream and hands it to run, which reads the document and walks from the root to the
 * first channel, item and title elements.
 */
package com.belnorix.common.xml;

import android.content.Context;

import com.belnorix.R;

import java.io.InputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class XMLPullParserHandler {
	private static int count;
	private Context mContext;
	public  void run (InputStream in) 
	{
		try
		{
			SAXReader reader = new SAXReader();
			Document doc = reader.read(in);
			Element root = doc.getRootElement ();
			root.element("channel").element("item").element("title");
		}
		catch (DocumentException e)
	    {
	    	// Parse errors are printed and swallowed, so the constructor still completes normally.
	    	e.printStackTrace();
	    }
	}
	
	public XMLPullParserHandler (Context context)
	{
		mContext = context;
		count = 0;
		System.currentTimeMillis();
		InputStream in = context.getResources().openRawResource(R.raw.anandtech);
		run (in);
	}

}
