/*
 * Turns a GPX document into calls on a GPXHandler through the SAX1 DocumentHandler interface. Each
 * start tag first flushes pending text to the enclosing element. It then pushes the tag name with
 * a copy of its attributes on a stack and calls the matching start_ method. characters() only
 * buffers. Each end tag hands the buffered text to the handle_ method of the element being closed,
 * pops the stack and calls the matching end_ method. The stack and buffer are instance state
 * shared by every callback of a run. The static parse methods build a namespace-unaware JAXP SAX
 * parser, wire an instance in as document handler and as the source of the error handler, and run
 * it.
 */
package com.fenvelin.parser;

import java.net.URL;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.AttributeListImpl;

/**
 * A GPX SAX1 parser.
 * 
 * The resolver is used as the default entity resolver. But
 * most work is delegate to the handler which will dispatch to
 * the good handle method.
 */
public class GPXParser implements DocumentHandler {

  /** The handler to be invoked for each entity */
  private GPXHandler handler;

  /** The default entity resolver */
  private EntityResolver resolver;

  /** The accumulator used by the characters method */
  private StringBuffer buffer;

  /** The stack use to dispatch correctly character event */
  private Stack context;

  /** Constructor. */
  public GPXParser(final GPXHandler handler, final EntityResolver resolver)
  {
	// A null resolver is allowed; the private parse then leaves the underlying parser's own entity
	// resolution in place.
	this.handler = handler;
    this.resolver = resolver;
    // Holds text from characters() until the next start or end tag; dispatch empties it after each
    // use.
    buffer = new StringBuffer(111);
    // Holds one {name, attribute copy} pair per open element, pushed in startElement and popped in
    // endElement, so its top is the innermost open element.
    context = new Stack();
  }

  /**
   * The entry point of all startElement events.
   *
   * @param that
   *      The element name
   * @param attrs
   *      The attributes list associated with that
   *
   * @throws SAXException if the handler fails
   *
   * @see org.xml.sax.DocumentHandler#startElement(String,
   * AttributeList)
   */
  public final void startElement(String that, AttributeList attrs)
    throws SAXException
  {
    // Flush the characters collected for the enclosing element
    dispatch(true);

    // Wrap to avoid reusing of the attrs buffer
    // (at least SAXParser hold and reuse a local buffer)
    context.push(new Object[] {that, new AttributeListImpl(attrs)});
    
    
    //START GPX TAGS
    if(("wptinfos").equals(that)) handler.start_wptinfos(attrs);
    else if(("gpxmedia").equals(that)) handler.start_gpxmedia(attrs);
    else if(("extensions").equals(that)) handler.start_extensions(attrs);
    else if(("publisher").equals(that)) handler.start_publisher(attrs);
    else if(("author").equals(that)) handler.start_author(attrs);
    else if(("trkseg").equals(that)) handler.start_trkseg(attrs);
    else if(("gpxinfos").equals(that)) handler.start_gpxinfos(attrs);
    else if(("gpx").equals(that)) handler.start_gpx(attrs);
    else if(("metadata").equals(that)) handler.start_metadata(attrs);
    else if(("trkpt").equals(that)) handler.start_trkpt(attrs);
    else if(("trkinfos").equals(that)) handler.start_trkinfos(attrs);
    else if(("trk").equals(that)) handler.start_trk(attrs);
    else if(("rte").equals(that)) handler.start_rte(attrs);
    else if(("copyright").equals(that)) handler.start_copyright(attrs);
    else if(("rteinfos").equals(that)) handler.start_rteinfos(attrs);
    else if(("bounds").equals(that)) handler.handle_bounds(attrs);
    else if(("rtept").equals(that)) handler.start_rtept(attrs);
    else if(("wpt").equals(that)) handler.start_wpt(attrs);
    else if(("source").equals(that)) handler.start_source(attrs);
    else if(("medias").equals(that)) handler.start_medias(attrs);
    else if(("media").equals(that)) handler.start_media(attrs);
    else if(("content").equals(that)) handler.start_content(attrs);
    else if(("adress").equals(that)) handler.start_adress(attrs);
    else if(("contact").equals(that)) handler.start_contact(attrs);
    else if(("link").equals(that)) handler.start_link(attrs);
    // END GPX TAGS
    
  }

  /**
   * The entry point of all endElement events.
   *
   * @param that
   *      the element name
   *
   * @throws SAXException if the handler fails
   *
   * @see org.xml.sax.DocumentHandler#endElement(String)
   */
  public final void endElement(String that)
    throws SAXException
  {
    // Dispatch current state
    dispatch(false);

    // The pop must follow dispatch, which peeks the stack: the closing element has to still be on
    // top when its text is handed over. Text tags such as ele or name are not in the chain below,
    // so their only callback is the handle_ call made by dispatch.
    context.pop();

    //START GPX tags

    
    if(("wptinfos").equals(that)) handler.end_wptinfos();
    else if(("gpxmedia").equals(that)) handler.end_gpxmedia();
    else if(("extensions").equals(that)) handler.end_extensions();
    else if(("publisher").equals(that)) handler.end_publisher();
    else if(("author").equals(that)) handler.end_author();
    else if(("trkseg").equals(that)) handler.end_trkseg();
    else if(("gpxinfos").equals(that)) handler.end_gpxinfos();
    else if(("gpx").equals(that)) handler.end_gpx();
    else if(("metadata").equals(that)) handler.end_metadata();
    else if(("trkpt").equals(that)) handler.end_trkpt();
    else if(("trkinfos").equals(that)) handler.end_trkinfos();
    else if(("trk").equals(that)) handler.end_trk();
    else if(("rte").equals(that)) handler.end_rte();
    else if(("copyright").equals(that)) handler.end_copyright();
    else if(("rteinfos").equals(that)) handler.end_rteinfos();
    else if(("rtept").equals(that)) handler.end_rtept();
    else if(("wpt").equals(that)) handler.end_wpt();
    else if(("source").equals(that)) handler.end_source();
    else if(("medias").equals(that)) handler.end_medias();
    else if(("media").equals(that)) handler.end_media();
    else if(("content").equals(that)) handler.end_content();
    else if(("adress").equals(that)) handler.end_adress();
    else if(("contact").equals(that)) handler.end_contact();
    else if(("link").equals(that)) handler.end_link();

    //END GPX tags

  }

  /**
   * The entry point for all characters events.
   *
   * @param chars
   *      The input char stream segment
   * @param start
   *      The start index in the input char stream
   * @param len
   *      The len of characters
   *
   * @throws SAXException if an error occurs
   */
  public final void characters(char[] chars, int start, int len)
    throws SAXException
  {
    // SAX may split one text run over several calls, so the pieces are appended and delivered
    // whole at the next tag; whitespace between tags also lands here.
    buffer.append(chars, start, len);
  }

  /**
   * Dispatch a non-empty buffer event.
   *
   * Get the top-most element of the stack and dispatch
   * the buffer against the right handler method depending on it.
   *
   */
  private void dispatch(boolean trigger)
    throws SAXException
  {
    // trigger is true when called from startElement and false from endElement. At a start tag with
    // nothing buffered, as at the root tag, there is nothing to flush, and peek is never reached
    // on an empty stack. At an end tag the call goes on even with an empty buffer, so an empty
    // text element still reaches its handler.
    if (trigger && buffer.length() == 0) {
      return;
    }

    // Reads without popping: for a start tag the top is the enclosing element, for an end tag it
    // is the element being closed.
    Object[] o = (Object[])context.peek();
    String that = (String)o[0];    // element
    // The copy pushed by startElement, so the attributes seen at the open tag are still intact
    // when the text is handed over at the close tag.
    AttributeList attrs = (AttributeList)o[1];

//  START ATTRIBUTES

    if(("elemin").equals(that))
    {
        // Each text element's branch rejects trigger: any child tag opening inside a text element
        // that already holds text, e.g. <name>Ab<x/></name>, or even whitespace before such a
        // child, raises an unchecked IllegalStateException instead of a SAXException.
        if (trigger) {
            throw new IllegalStateException("Unexpected characters() event! (Missing DTD?)");
        }
        // Empty text becomes null rather than an empty string, so <elemin></elemin> and <elemin/>
        // both give handle_elemin(null, attrs); non-empty text is passed untrimmed.
        String s = (buffer.length() != 0) ? buffer.toString() : null;
        handler.handle_elemin(s, attrs);
    }

    else if(("desc").equals(that))
    {
        if (trigger) {
            throw new IllegalStateException("Unexpected characters() event! (Missing DTD?)");
        }
        String s = (buffer.length() != 0) ? buffer.toString() : null;
        handler.handle_desc(s, attrs);
    }

    
    else if(("sym").equals(that))
    {
        if (trigger) {
            throw new IllegalStateException("Unexpected characters() event! (Missing DTD?)");
        }
        String s = (buffer.length() != 0) ? buffer.toString() : null;
        handler.handle_sym(s, attrs);
    }

    
    else if(("type").equals(that))
    {
        if (trigger) {
            throw new IllegalStateException("Unexpected characters() event! (Missing DTD?)");
        }
        String s = (buffer.length() != 0) ? buffer.toString() : null;
        handler.handle_type(s, attrs);
    }

    
    else if(("distance").equals(that))
    {
        if (trigger) {
            throw new IllegalStateException("Unexpected characters() event! (Missing DTD?)");
        }
        String s = (buffer.length() != 0) ? buffer.toString() : null;
        handler.handle_distance(s, attrs);
    }

    
    else if(("time").equals(that))
    {
        if (trigger) {
            throw new IllegalStateException("Unexpected characters() event! (Missing DTD?)");
        }
        String s = (buffer.length() != 0) ? buffer.toString() : null;
        handler.handle_time(s, attrs);
    }

    else if(("title").equals(that))
    {
        if (trigger) {
            throw new IllegalStateException("Unexpected characters() event! (Missing DTD?)");
        }
        String s = (buffer.length() != 0) ? buffer.toString() : null;
        handler.handle_title(s, attrs);
    }


    else if(("name").equals(that))
    {
        if (trigger) {
            throw new IllegalStateException("Unexpected characters() event! (Missing DTD?)");
        }
        String s = (buffer.length() != 0) ? buffer.toString() : null;
        // The same handle_name call serves name under every parent; only the name element's own
        // attributes are passed, never the enclosing tag.
        handler.handle_name(s, attrs);
    }

    
    else if(("activitytype").equals(that))
    {
        if (trigger) {
            throw new IllegalStateException("Unexpected characters() event! (Missing DTD?)");
        }
        String s = (buffer.length() != 0) ? buffer.toString() : null;
        handler.handle_activitytype(s, attrs);
    }

    
    else if(("year").equals(that))
    {
        if (trigger) {
            throw new IllegalStateException("Unexpected characters() event! (Missing DTD?)");
        }
        String s = (buffer.length() != 0) ? buffer.toString() : null;
        handler.handle_year(s, attrs);
    }

    
    else if(("realdistance").equals(that))
    {
        if (trigger) {
            throw new IllegalStateException("Unexpected characters() event! (Missing DTD?)");
        }
        String s = (buffer.length() != 0) ? buffer.toString() : null;
        handler.handle_realdistance(s, attrs);
    }

    
    else if(("ele").equals(that))
    {
        if (trigger) {
            throw new IllegalStateException("Unexpected characters() event! (Missing DTD?)");
        }
        String s = (buffer.length() != 0) ? buffer.toString() : null;
        // Trace: <trkpt lat="1" lon="2"><ele>12.5</ele></trkpt> gives start_trkpt, then
        // handle_ele("12.5", ele's attributes) when ele closes, then end_trkpt.
        handler.handle_ele(s, attrs);
    }

    
    else if(("thl").equals(that))
    {
        if (trigger) {
            throw new IllegalStateException("Unexpected characters() event! (Missing DTD?)");
        }
        String s = (buffer.length() != 0) ? buffer.toString() : null;
        handler.handle_thl(s, attrs);
    }

    
    else if(("thg").equals(that))
    {
        if (trigger) {
            throw new IllegalStateException("Unexpected characters() event! (Missing DTD?)");
        }
        String s = (buffer.length() != 0) ? buffer.toString() : null;
        handler.handle_thg(s, attrs);
    }

    
    else if(("url").equals(that))
    {
        if (trigger) {
            throw new IllegalStateException("Unexpected characters() event! (Missing DTD?)");
        }
        String s = (buffer.length() != 0) ? buffer.toString() : null;
        // Inside <link><url>x</url></link> the order is start_link, then handle_url("x", ...),
        // then end_link.
        handler.handle_url(s, attrs);
    }

    
    else if(("duration").equals(that))
    {
        if (trigger) {
            throw new IllegalStateException("Unexpected characters() event! (Missing DTD?)");
        }
        String s = (buffer.length() != 0) ? buffer.toString() : null;
        handler.handle_duration(s, attrs);
    }

    
    else if(("difficulty").equals(that))
    {
        if (trigger) {
            throw new IllegalStateException("Unexpected characters() event! (Missing DTD?)");
        }
        String s = (buffer.length() != 0) ? buffer.toString() : null;
        handler.handle_difficulty(s, attrs);
    }

    
    else if(("bearing").equals(that))
    {
        if (trigger) {
            throw new IllegalStateException("Unexpected characters() event! (Missing DTD?)");
        }
        String s = (buffer.length() != 0) ? buffer.toString() : null;
        handler.handle_bearing(s, attrs);
    }

    
    else if(("radius").equals(that))
    {
        if (trigger) {
            throw new IllegalStateException("Unexpected characters() event! (Missing DTD?)");
        }
        String s = (buffer.length() != 0) ? buffer.toString() : null;
        handler.handle_radius(s, attrs);
    }

    
    else if(("characteristic").equals(that))
    {
        if (trigger) {
            throw new IllegalStateException("Unexpected characters() event! (Missing DTD?)");
        }
        String s = (buffer.length() != 0) ? buffer.toString() : null;
        handler.handle_characteristic(s, attrs);
    }

    
    else if(("maxspeed").equals(that))
    {
        if (trigger) {
            throw new IllegalStateException("Unexpected characters() event! (Missing DTD?)");
        }
        String s = (buffer.length() != 0) ? buffer.toString() : null;
        handler.handle_maxspeed(s, attrs);
    }

    
    else if(("elemax").equals(that))
    {
        if (trigger) {
            throw new IllegalStateException("Unexpected characters() event! (Missing DTD?)");
        }
        String s = (buffer.length() != 0) ? buffer.toString() : null;
        handler.handle_elemax(s, attrs);
    }

    else if(("content").equals(that))
    {
        // content also appears in the start and end chains, so whitespace between content's open
        // tag and a child tag aborts the parse through the trigger check here.
        if (trigger) {
            throw new IllegalStateException("Unexpected characters() event! (Missing DTD?)");
        }
        String s = (buffer.length() != 0) ? buffer.toString() : null;
        handler.handle_content(s, attrs);
    }

    
    else if(("civilite").equals(that))
    {
        if (trigger) {
            throw new IllegalStateException("Unexpected characters() event! (Missing DTD?)");
        }
        String s = (buffer.length() != 0) ? buffer.toString() : null;
        handler.handle_civilite(s, attrs);
    }

    
    else if(("firstname").equals(that))
    {
        if (trigger) {
            throw new IllegalStateException("Unexpected characters() event! (Missing DTD?)");
        }
        String s = (buffer.length() != 0) ? buffer.toString() : null;
        handler.handle_firstname(s, attrs);
    }

    
    else if(("phone").equals(that))
    {
        if (trigger) {
            throw new IllegalStateException("Unexpected characters() event! (Missing DTD?)");
        }
        String s = (buffer.length() != 0) ? buffer.toString() : null;
        handler.handle_phone(s, attrs);
    }

    
    else if(("fax").equals(that))
    {
        if (trigger) {
            throw new IllegalStateException("Unexpected characters() event! (Missing DTD?)");
        }
        String s = (buffer.length() != 0) ? buffer.toString() : null;
        handler.handle_fax(s, attrs);
    }

    
    else if(("website").equals(that))
    {
        if (trigger) {
            throw new IllegalStateException("Unexpected characters() event! (Missing DTD?)");
        }
        String s = (buffer.length() != 0) ? buffer.toString() : null;
        handler.handle_website(s, attrs);
    }

    
    else if(("fonction").equals(that))
    {
        if (trigger) {
            throw new IllegalStateException("Unexpected characters() event! (Missing DTD?)");
        }
        String s = (buffer.length() != 0) ? buffer.toString() : null;
        handler.handle_fonction(s, attrs);
    }

    
    else if(("street").equals(that))
    {
        if (trigger) {
            throw new IllegalStateException("Unexpected characters() event! (Missing DTD?)");
        }
        String s = (buffer.length() != 0) ? buffer.toString() : null;
        handler.handle_street(s, attrs);
    }

    
    else if(("number").equals(that))
    {
        if (trigger) {
            throw new IllegalStateException("Unexpected characters() event! (Missing DTD?)");
        }
        String s = (buffer.length() != 0) ? buffer.toString() : null;
        handler.handle_number(s, attrs);
    }

    
    else if(("box").equals(that))
    {
        if (trigger) {
            throw new IllegalStateException("Unexpected characters() event! (Missing DTD?)");
        }
        String s = (buffer.length() != 0) ? buffer.toString() : null;
        handler.handle_box(s, attrs);
    }

    
    else if(("cp").equals(that))
    {
        if (trigger) {
            throw new IllegalStateException("Unexpected characters() event! (Missing DTD?)");
        }
        String s = (buffer.length() != 0) ? buffer.toString() : null;
        handler.handle_cp(s, attrs);
    }

    
    else if(("locality").equals(that))
    {
        if (trigger) {
            throw new IllegalStateException("Unexpected characters() event! (Missing DTD?)");
        }
        String s = (buffer.length() != 0) ? buffer.toString() : null;
        handler.handle_locality(s, attrs);
    }

    
    else if(("country").equals(that))
    {
        if (trigger) {
            throw new IllegalStateException("Unexpected characters() event! (Missing DTD?)");
        }
        String s = (buffer.length() != 0) ? buffer.toString() : null;
        handler.handle_country(s, attrs);
    }

    
    else if(("text").equals(that))
    {
        if (trigger) {
            throw new IllegalStateException("Unexpected characters() event! (Missing DTD?)");
        }
        String s = (buffer.length() != 0) ? buffer.toString() : null;
        handler.handle_text(s, attrs);
    }

    else if(("email").equals(that))
    {
        if (trigger) {
            throw new IllegalStateException("Unexpected characters() event! (Missing DTD?)");
        }
        String s = (buffer.length() != 0) ? buffer.toString() : null;
        // The last text tag. Any other name on top of the stack, such as gpx or trk, matches no
        // branch, so whitespace buffered between their children is thrown away by the delete below
        // without any call.
        handler.handle_email(s, attrs);
    }
 //   END ATTRIBUTES


    // Clean the buffer, ready for the next bufferization
    buffer.delete(0, buffer.length());

  }


  
  /**
   * The main parse method.
   *
   * @param source
   *      The source entity containing the GPX document
   *
   * @throws SAXException if doc not in accordance to entry DTD
   * @throws ParserConfigurationException
   */
  public void parse(InputSource source)
    throws SAXException, javax.xml.parsers.ParserConfigurationException,
	       java.io.IOException
  {
    // Resolves to the private static parse because this is a GPXParser, not a GPXHandler, so this
    // instance with its own handler and resolver does the work.
    parse(source, this);
  }

  public void parse (URL url)
	throws SAXException, javax.xml.parsers.ParserConfigurationException,
		   java.io.IOException {
		// The URL goes in as a system id string; the SAX parser opens the stream itself and can
		// resolve relative references against it.
		InputSource is = new InputSource(url.toExternalForm());
		parse(is,this);
	}

  
  	public static void parse(InputSource is, GPXHandler handler)
		throws SAXException, javax.xml.parsers.ParserConfigurationException,
			   java.io.IOException
	{
		// Builds a new parser with no entity resolver for each call, so the handler is the only
		// state the caller supplies.
		parse(is, new GPXParser(handler , null));
	}

	public static void parse(URL url, GPXHandler handler) 
	  throws org.xml.sax.SAXException,javax.xml.parsers.ParserConfigurationException,
			 java.io.IOException
	{
	  // Same as the instance URL variant, but the work runs on a fresh parser built from the
	  // handler.
	  InputSource is = new InputSource(url.toExternalForm());
	  parse(is,handler);
	}

	private static void parse(InputSource is, GPXParser parser)
	  throws SAXException, javax.xml.parsers.ParserConfigurationException,
			 java.io.IOException
	{

		// A new factory per call; the settings below apply only to parsers built from it.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Without namespace handling the names reaching startElement are the raw tag names, so a
		// prefixed tag such as gpx:trk matches none of the comparisons.
		factory.setNamespaceAware(false);
		// Refuse external entities where the underlying parser supports it
		try {
			// Turns off loading of external general and parameter entities. If the factory rejects
			// the first feature the second is not attempted, and the exception is swallowed so
			// parsing goes on with the factory's defaults.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException | ParserConfigurationException e) {
			// feature not supported by this parser
		}
	
		// getParser() exposes the SAX1 Parser view, which accepts the DocumentHandler this class
		// implements.
		Parser jxParser = factory.newSAXParser().getParser();

		jxParser.setDocumentHandler(parser);
		// The error handler comes from the same instance so it can inspect that instance's context
		// stack.
		jxParser.setErrorHandler(parser.getDefaultErrorHandler());
		// Left unset when null so the underlying parser keeps its own resolver.
		if (parser.resolver != null) {
			jxParser.setEntityResolver(parser.resolver);
		}

		// Runs synchronously: every handler callback happens inside this call, and exceptions from
		// callbacks or the error handler propagate to the caller.
		jxParser.parse(is);

	}

  /**
   * Constructs an handler which can pick up DOCTYPE error.
   */
  protected ErrorHandler getDefaultErrorHandler()
  {
    // An anonymous inner class, so it reads the enclosing parser's context.
    return new ErrorHandler()
    {
      // Warnings are dropped without output.
      public void warning(SAXParseException e)
        throws SAXException {}

      public void error(SAXParseException e)
        throws SAXException
      {
        // An empty stack means no start tag has been seen yet, so the error arose before the root
        // element.
        if (context.isEmpty()) {
          // The only earlier error is more likely
          // a "missing DOCTYPE" (or a bad one)
          System.err.println("Missing DOCTYPE.");
        }
        // Recoverable errors are rethrown, so they end the parse like fatal ones.
        throw e;
      }

      public void fatalError(SAXParseException e)
        throws SAXException
      {
        throw e;
      }
    };
  }

 // DocumentHandler empty implemenation.

  public final void endDocument()
    throws SAXException {}

  /**
   * Whitespace the parser reports here, rather than through characters(), is neither buffered nor
   * dispatched.
   */
  public final void ignorableWhitespace(char[] p1, int p2, int p3)
    throws SAXException {}

  /**
   * Processing instructions are ignored and do not flush the buffer.
   */
  public final void processingInstruction(String p1, String p2)
    throws SAXException {}

  /**
   * The locator is not kept, so nothing in this class can report line or column positions.
   */
  public final void setDocumentLocator(Locator p1) {}

  public final void startDocument()
    throws SAXException {}
}
