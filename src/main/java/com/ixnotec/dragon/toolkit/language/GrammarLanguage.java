package com.ixnotec.dragon.toolkit.language;

import java.util.Locale;

/**
 * A class that contains only a single function for converting a Java locale into a grammar
 * language string.
 */
public class GrammarLanguage {
    /**
     * Generates a grammar language code from a Java locale. Grammar language codes consist of a three letter
     * language code followed by a dash followed by a three letter country code.
     * @param locale A locale (i.e. from an audio type or vocalizer language)
     * @return A string containing the three letter language code, a dash, and the three letter 
     * country code in upper case. If the two-letter language or two-letter country codes are not recognized,
     * null is returned.
     */
    public static String getGrammarLanguage(Locale locale) {
        // A null locale returns null rather than throwing, the same result as any unrecognised
        // input.
        if (locale == null) {
            return null;
        }
        String lang = locale.getLanguage();
        String country = locale.getCountry();
        // Only two-letter codes are mapped. A three-letter language, a numeric region or an empty
        // country (a language-only locale) returns null. The comparisons below are case-sensitive
        // and rely on Locale reporting the language in lower case and the country in upper case.
        if ( (lang == null) || (lang.length() != 2) || (country == null) || (country.length() != 2)) {
            return null;
        }
        String code;
        // Language and country are mapped independently, so any listed language can pair with any
        // listed country: fr with US gives "fra-USA", and en with AU gives "eng-AUS".
        if (lang.equals("de")) {
            code = "deu";
        } else if (lang.equals("en")) {
            code = "eng";
        } else if (lang.equals("es")) {
            code = "spa";
        } else if (lang.equals("fr")) {
            code = "fra";
        } else if (lang.equals("it")) {
            code = "ita";
        } else if (lang.equals("ja")) {
            code = "jpn";
        } else if (lang.equals("ko")) {
            code = "kor";
        // Chinese maps to Cantonese (yue) for CT, GD and HK, otherwise to Mandarin (cmn)
        } else if (lang.equals("zh")) {
            // zh_HK gives "yue-CHN". zh_TW is not in this list, so it falls to "cmn" and gives
            // "cmn-TWN".
            if (country.equals("CT") || country.equals("GD") || country.equals("HK")) {
                code = "yue";
            } else {
                code = "cmn";
            }
		} else if (lang.equals("tr")) {
			code = "tur";
        } else if (lang.equals("no")) {
            code = "nor";
		} else if (lang.equals("sv")) {
			code = "swe"; // Swedish
		} else if (lang.equals("pl")) {
			code = "pol";  // Polish
		} else if (lang.equals("pt")) {
			code = "por";  // Portuguese
		} else if (lang.equals("fi")) {		 // Finnish
			code = "fin";
		} else if (lang.equals("da")) {		 // Danish
			code = "dan";
		} else if (lang.equals("nl")) {		 // Dutch
			code = "nld";
		} else if (lang.equals("uk")) {		 // Ukrainian
			code = "ukr";
		} else if (lang.equals("el")) {		 // Greek
			code = "ell";
		} else if (lang.equals("ru")) {		 // Russian
			code = "rus";
        } else {
			return null;
		}
        // The country part follows the dash. An unlisted country discards the language part
        // already built and returns null.
        code = code + "-";
        if (country.equals("CA")) {
            code = code + "CAN";
        } else if (country.equals("CN")) {
            code = code + "CHN";
        } else if (country.equals("DE")) {
            code = code + "DEU";
        } else if (country.equals("ES")) {
            code = code + "ESP";
        } else if (country.equals("FR")) {
            code = code + "FRA";
        } else if (country.equals("GB")) {
            code = code + "GBR";
        } else if (country.equals("IT")) {
            code = code + "ITA";
        } else if (country.equals("JP")) {
            code = code + "JPN";
        } else if (country.equals("KR")) {
            code = code + "KOR";
        } else if (country.equals("TW")) {
            code = code + "TWN";
        } else if (country.equals("US")) {
            // Spanish is the only language whose suffix depends on the country here: es_US gives
            // "spa-XLA", while en_US gives "eng-USA".
            if (lang.equals("es")) {
                code = code + "XLA";
            } else {
                code = code + "USA";
            }
		} else if (country.equals("TR")) {
			code = code + "TUR";
        } else if (country.equals("NO")) {
            code = code + "NOR";
		} else if (country.equals("SE")) {
			code = code + "SWE"; // Sweden
		} else if (country.equals("AU")) {
			code = code + "AUS"; //	Australia
		} else if (country.equals("PL")) {
			code = code + "POL"; //	Poland
		} else if (country.equals("BR")) {
			code = code + "BRA"; //	Brazil
		} else if (country.equals("PT")) {
			code = code + "PRT";
		} else if (country.equals("FI")) {
			code = code + "FIN"; // Finland
		} else if (country.equals("DK")) {
			code = code + "DNK"; // Denmark
		} else if (country.equals("NL")) {
			code = code + "NLD"; // Netherlands
		} else if (country.equals("UA")) {
			code = code + "UKR"; // Ukraine
		} else if (country.equals("GR")) {
			code = code + "GRC"; // Greece
		} else if (country.equals("RU")) {
			code = code + "RUS"; // Russia
        } else if (country.equals("CT") || country.equals("GD")) {
            code = code + "CHS";
        } else if (country.equals("HK")) {
            // Hong Kong maps to "CHN"
            code = code + "CHN";
        } else {
            return null;
        }
        return code;
    }
}
