/*
 * Reads a line-based configuration file into one ImageConfig per serial number for a single
 * product type. Each line is "serial, count" followed by ", NAME", ", NAME=value" or ",
 * NAME={v1,v2}" entries. getNextToken yields words, quoted strings and the symbols , = { }, and
 * getNextConfig assembles one line into an untyped entry. load() keeps only lines for its product
 * type, lets parseParameters check required names and convert values, then expands the count into
 * consecutive serial numbers. lineNum and eol are instance state shared by the tokenizer helpers,
 * so one loader reads one file at a time.
 */
package au.com.meltefen.tools.builder;

import au.com.meltefen.model.ProductType;
import au.com.meltefen.model.SerialNumber;
import au.com.meltefen.util.StaticFactory;
import au.com.meltefen.util.Version;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImageConfigLoader<PT extends Enum<PT> & ParamType> {

	private final File configFile;
	private final ProductType productType;
	/**
	 * Keyed by upper-cased constant name, and names from the file are upper-cased before lookup,
	 * so they match in any case.
	 */
	private final Map<String, PT> paramTypes = StaticFactory.newHashMap();
	/**
	 * Filled once from isRequired(); load() rejects a matching line that lacks any of these.
	 */
	private final Set<PT> requiredTypes;

	/**
	 * lineNum is the 1-based line of the most recent token; eol means the next token starts a new
	 * line.
	 */
	private int lineNum;
	private boolean eol;
	
	public ImageConfigLoader(File configFile, ProductType productType, Class<PT> paramTypeClass) {

		this.configFile = configFile;
		this.productType = productType;
		
		this.requiredTypes = EnumSet.noneOf(paramTypeClass);
		
		for (PT pt : paramTypeClass.getEnumConstants()) {
			paramTypes.put(pt.name().toUpperCase(), pt);
			if (pt.isRequired()) {
				requiredTypes.add(pt);
			}
		}

	}

	public List<ImageConfig<PT>> load() throws IOException {

    	// A linked map, so the result keeps file order; keying by serial number catches
    	// overlapping ranges.
    	Map<SerialNumber, ImageConfig<PT>> cfgs = StaticFactory.newLinkedHashMap();
    	ImageConfig<PT> cfg;
    	BufferedReader br = null;
    	
    	try {
    		
        	br = new BufferedReader(new FileReader(configFile));
        	StreamTokenizer st = getTokenizer(br);
        	while ((cfg = getNextConfig(st)) != null) {
        		if (cfg.getSerialNumber().getProductType() == productType) {
            		// Validates the values and converts them to typed values in place; lines for
            		// other product types are never checked. A bad value is a syntax error.
            		try {
            			parseParameters(cfg);
            		} catch (IllegalArgumentException ex) {
            			throw new IOException("syntax error at line "+ lineNum);
            		}
            		// Count 3 on serial number 100 gives 100, 101 and 102, each with count 0 and
            		// the same parameter map. A later line that also covers 101 fails as a
            		// repeated serial number.
            		for (int i = 0; i < cfg.getCount(); i++) {
            			SerialNumber sn = new SerialNumber(productType, cfg.getSerialNumber().getNumber() + i);
            			ImageConfig<PT> oldCfg = cfgs.put(sn, new ImageConfig<PT>(sn, cfg.getParameters(), cfg.getLineNumber(), 0));
                		if (oldCfg != null) {
                            throw new IOException("repeated serial number at lines "+ oldCfg.getLineNumber() +" and "+ cfg.getLineNumber());
            			}
            		}
        		}
        	}
        	return new ArrayList<ImageConfig<PT>>(cfgs.values());
        		
    	} finally {
    		
    		try {
	    		// A close failure is ignored, so it cannot replace the result or an earlier
	    		// exception.
	    		if (br != null) br.close();
    		} catch (IOException ex) {}
    		
    	}

    }

    /**
     * Returns the next non-blank line as an entry, or null at end of file. End of line arrives as
     * a null token, which ends the loops below.
     */
    private ImageConfig<PT> getNextConfig(StreamTokenizer st) throws IOException {
    	
    	try {
        	
        	SerialNumber serialNumber;
        	int count;
    		String token = null;
        	
        	while (true) {

        		// match product type and serial number, skipping blank lines
            	token = getNextToken(st);
            	if (st.ttype == StreamTokenizer.TT_EOF) break;
            	// Blank and comment-only lines yield nothing but an end-of-line null token.
            	if (token == null) continue;
        		serialNumber = new SerialNumber(token, false);
            	if (!getNextToken(st).equals(",")) throw new IOException("syntax error at line "+ lineNum);

            	// match count
        		count = Integer.parseInt(getNextToken(st));
        		// The count must be 1 to 1000. A non-numeric count throws NumberFormatException,
        		// which is reported as a syntax error below.
        		if ((count <= 0) || (count > 1000)) throw new IOException("invalid count at line "+ lineNum);

        		// initialise the parameter map
            	Map<PT, Object> parameters = StaticFactory.newHashMap();

        		// match parameters
        		token = getNextToken(st);
        		// Each pass starts with token holding the separator before the next parameter; the
        		// loop ends once a null token has set eol.
        		while (!eol) {
        			
        			if (!token.equals(",")) throw new IOException("syntax error at line "+ lineNum);
            		
            		// match parameter type
        			PT type = paramTypes.get(getNextToken(st).toUpperCase());
            		if (type == null) throw new IOException("unrecognised parameter at line "+ lineNum);
            		if (parameters.containsKey(type)) throw new IOException("repeated parameter at line "+ lineNum);
            		
            		// match equals sign if we're expecting parameter values
        			token = getNextToken(st);
        			// A name followed by a comma or the end of line takes no value. null is stored
        			// so parseParameters can tell this case apart, and continue re-enters the loop
        			// with token already at the next separator.
        			if (token == null || token.equals(",")) {
        				parameters.put(type, null);
        				continue;
        			}
        			if (!token.equals("=")) throw new IOException("syntax error at line "+ lineNum);

        			// match single value
        			token = getNextToken(st);
        			if (token == null) throw new IOException("syntax error at line "+ lineNum);
        			// Anything other than "{" is a single value, kept as its raw string.
        			if (!token.equals("{")) {
        				parameters.put(type, token);
        				token = getNextToken(st);
        				continue;
        			}
        			
        			// match a set of values
            		List<String> valueList = StaticFactory.newArrayList();
        			// Empty slots become empty strings: "{a,,b}" gives [a, "", b], and "{}" gives
        			// an empty list.
        			while (true) {
        				token = getNextToken(st);
        				if (token == null) throw new IOException("syntax error at line "+ lineNum);
        				if (token.equals("}")) {
            				break;
            			} else if (token.equals(",")) {
            				valueList.add("");
            				continue;
            			} else {
                    		valueList.add(token);
                    		token = getNextToken(st);
                    		if (token == null || !(token.equals(",") || token.equals("}"))) {
                        		throw new IOException("syntax error at line "+ lineNum);
                    		}
                    		if (token.equals("}")) {
                    			break;
                    		}
            			}
        			}
            		parameters.put(type, valueList);
            		token = getNextToken(st);
        			
        		}

        		return new ImageConfig<PT>(serialNumber, parameters, lineNum, count);

        	}
        	
        } catch (NullPointerException ex) {
        	// When a line ends early, getNextToken returns null, and calling equals or toUpperCase
        	// on that null lands here as a syntax error.
        	throw new IOException("syntax error at line "+ lineNum);
        } catch (IllegalArgumentException ex) {
        	// Also catches NumberFormatException from the count and any IllegalArgumentException
        	// raised while building the entry.
        	throw new IOException("syntax error at line "+ lineNum);
        }

    	return null;
    	
    }

	/**
	 * Resets every character class so only the listed characters form words. Digits are word
	 * characters, so numbers come back as words and TT_NUMBER never occurs. Quotes allow spaces
	 * inside a value, "#" starts a comment to the end of the line, and line ends are returned as
	 * tokens.
	 */
	private StreamTokenizer getTokenizer(Reader reader) {

		StreamTokenizer st = new StreamTokenizer(reader);
		
		st.resetSyntax();

		st.wordChars('A', 'Z');
		st.wordChars('a', 'z');
		st.wordChars('0', '9');
		st.wordChars('_', '_');
			
		st.wordChars('.', '.');
		st.wordChars('-', '-');

		st.whitespaceChars(' ', ' ');
		st.whitespaceChars('\t', '\t');

		st.quoteChar('\"');
		st.quoteChar('\'');
		
		st.commentChar('#');
		
		st.eolIsSignificant(true);

		lineNum = 0;
		eol = true;
		
		return st;
		
	}
	
	/**
	 * Maps each raw token to a string: words and quoted text give their content, the four symbols
	 * give one-character strings, and end of line or end of file gives null with eol set. Any
	 * other character, such as a semicolon, is a syntax error.
	 */
	private String getNextToken(StreamTokenizer st) throws IOException {
		int ttype = st.nextToken();
		// The count advances only when the first token of a new line is read, so lineNum still
		// names the finished line until then.
		if (eol) {
			lineNum++;
			eol = false;
		}
		switch(ttype) {
		case StreamTokenizer.TT_EOF:
			eol = true;
			return null;
		case StreamTokenizer.TT_NUMBER:
			throw new AssertionError();
		case StreamTokenizer.TT_WORD:
		case '"':
		case '\'':
			return st.sval;
		case ',':
		case '=':
		case '{':
		case '}':
			return Character.toString((char)ttype);
		case '\r':
			// "\r\n" is taken as one line end; a lone "\r" pushes back the token after it and
			// falls through to the same result.
			if (st.nextToken() == '\n') break;
			st.pushBack();
		case '\n':
			eol = true;
			return null;
		default:
			throw new IOException("syntax error at line "+ lineNum);
		}
		eol = true;
		return null;
	}
	
    /**
     * Runs only on lines for the loader's product type. The number of value classes decides the
     * form: none means no value, one means a plain value, and more means a braced list of exactly
     * that many values, converted position by position.
     */
    private void parseParameters(ImageConfig<PT> config) throws IOException {
    	
    	if (!config.getParameters().keySet().containsAll(requiredTypes)) {
			throw new IOException("missing required parameter(s) at line "+ lineNum);
    	}
    	for (Map.Entry<PT, Object> entry : config.getParameters().entrySet()) {
    		PT type = entry.getKey();
        	List<Class<?>> valueClasses = type.getValueClasses();
        	switch (valueClasses.size()) {
        	case 0:
            	if (entry.getValue() != null) {
        			throw new IOException("parameter "+ type +" should not have a value at line "+ lineNum);
            	}
        		break;
        	case 1:
            	if (entry.getValue() == null || entry.getValue() instanceof List) {
        			throw new IOException("parameter "+ type +" requires a simple value at line "+ lineNum);
            	}
        		// Values are replaced inside the entry's own map, so the same ImageConfig
        		// afterwards holds typed values.
        		entry.setValue(parseValue((String) entry.getValue(), valueClasses.get(0)));
        		break;
    		default:
            	if (!(entry.getValue() instanceof List)) {
        			throw new IOException("parameter "+ type +" requires a set of values at line "+ lineNum);
            	}
        		@SuppressWarnings("unchecked")
        		List<Object> values = (List<Object>) entry.getValue();
        		if (values.size() != valueClasses.size()) {
        			throw new IOException("parameter "+ type +" has the wrong number of values at line "+ lineNum);
        		}
        		for (int i = 0; i < values.size(); i++) {
        			values.set(i, parseValue((String) values.get(i), valueClasses.get(i)));
        		}
        		break;
        	}
    	}
    	
    }

    /**
     * Failures from parseInt or parseDouble, and unknown enum names, are IllegalArgumentExceptions
     * that load() reports as syntax errors. Enum values match case-sensitively, unlike parameter
     * names. An unsupported class throws UnsupportedOperationException, which load() does not
     * convert.
     */
    private Object parseValue(String value, Class<?> valueClass) {
		if (valueClass == String.class) {
			return value;
		} else if (valueClass == Integer.class) {
			return Integer.parseInt(value);
		} else if (valueClass == Double.class) {
			return Double.parseDouble(value);
		} else if (valueClass.isEnum()) {
			for (Enum<?> e : (Enum<?>[])valueClass.getEnumConstants()) {
				if (e.name().equals(value)) return e;
			}
			throw new IllegalArgumentException("invalid enum value: "+ value +" ("+ valueClass.getName() +")");
		} else if (valueClass == Version.class) {
			return new Version(value);
		}
		throw new UnsupportedOperationException(valueClass.toString());
    }

}
