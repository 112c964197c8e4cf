/*
 * Models an HTML input element: it normalizes the type, checked and value attributes as they are
 * set, keeps same-named radios in a form mutually exclusive, and builds this control's part of a
 * form submission body. A click runs click(), which sets the clicked flag, checks a radio and
 * fires onclick. onJSEventCompleted then submits the form for image and submit inputs, settles the
 * radio state and clears the flag. toPostData reads the flag to decide whether a submit or image
 * input is sent. Image inputs request their src once they are in the document and fire onload from
 * observe, while file inputs send the name, contents and content type that script gives them.
 */
package com.quavovel.parser.dom.w3c.html;

import com.quavovel.common.util.NetUtils;
import com.quavovel.common.util.Utils;
import com.quavovel.http.HttpObserver;
import com.quavovel.http.HttpReply;
import com.quavovel.http.Request;
import com.quavovel.parser.dom.DomException;
import com.quavovel.parser.dom.w3c.W3cUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;

import org.apache.log4j.Logger;
import org.mozilla.javascript.NOJS;
import org.mozilla.javascript.NativeJavaArray;
import org.mozilla.javascript.Undefined;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLInputElement;

import java.util.Base64;

public class GomezHTMLInputElementImpl extends FormInput implements HTMLInputElement, HttpObserver
{
	private static final Logger logger	= Logger.getLogger(GomezHTMLInputElementImpl.class);

	/**
	 * The ten lowercase type names this element accepts; setType throws for any other, while
	 * setAttribute quietly turns any other into text.
	 */
	private static final HashSet<String>			VALID_TYPES				= new HashSet<String>();

	/**
	 * Fake flag for adding support for x & y clicks for images like
	 * test.gif?x=50&y=20
	 */

	private boolean								clicked					= false;
	/**
	 * Click coordinates stored by click(int,int) and written by inputImagePostData; until then x
	 * is 0 and y is 1, so click() alone posts those values.
	 */
	private int									x;
	private int									y						= 1;
	/**
	 * Taken from the first value attribute ever set and then kept; null until then, in which case
	 * getDefaultValue falls back to the current value.
	 */
	private String								defaultValue			= null;
	/**
	 * Set when the parser supplies a checked attribute or through setDefaultChecked; reset copies
	 * it back into the checked state of checkboxes and radios.
	 */
	private boolean								defaultChecked			= false;
	/**
	 * The file fields are set only through the Gomez_ accessors and are read by filePostData; null
	 * contents give a multipart stanza with headers and an empty body.
	 */
	private String								fileName				= "";
	private byte[]								fileContents			= null;
	private String								fileContentType			= "application/octet-stream";

	static
	{
		VALID_TYPES.add( "button");
		VALID_TYPES.add( "checkbox");
		VALID_TYPES.add( "file");
		VALID_TYPES.add( "hidden");
		VALID_TYPES.add( "image");
		VALID_TYPES.add( "password");
		VALID_TYPES.add( "radio");
		VALID_TYPES.add( "reset");
		VALID_TYPES.add( "submit");
		VALID_TYPES.add( "text");
	}

	public GomezHTMLInputElementImpl(Document doc, String tag)
	{
		super( doc, tag);
	}

	public int getMaxLength()
	{
		// A missing maxlength is reported as Integer.MAX_VALUE, meaning no limit.
		if( hasAttribute( "maxlength"))
			return W3cUtils.toInt( getAttribute( "maxlength"));
		else
			return Integer.MAX_VALUE;
	}

	public int getTabIndex()
	{
		return W3cUtils.toInt( getAttribute( "tabindex"));
	}

	public void click()
	{
		// Set before onclick fires so that a submission started by the handler sends this button;
		// onJSEventCompleted clears it.
		clicked = true;
		// The radio is checked before handlers run, so they see the new state; onJSEventCompleted
		// then sets it again from whether the default action was allowed.
		if( "radio".equals( getType()))
			setChecked( true);
		fireEvent( "onclick");
	}

	@NOJS
	public void onJSEventCompleted(JSEvent event)
	{
		if( "click".equals( event.getType()))
		{
			// A cancelled click does not submit, and an input with no form submits nothing.
			if( event.shouldExecuteDefaultAction() && ("image".equals( getType()) || "submit".equals( getType())))
			{
				GomezHTMLFormElementImpl form = getForm();
				if( null != form)
					form.fireEvent( "onsubmit");
			}
			// A radio whose click was cancelled ends up unchecked.
			if( "radio".equals( getType()))
				setChecked( event.shouldExecuteDefaultAction());
			// Cleared so that later submissions leave this submit or image button out.
			clicked = false;
		}
	}

	public void click(int x, int y)
	{
		// Coordinates are stored before click() so the image post data built during the submit
		// carries them.
		this.x = x;
		this.y = y;
		click();
	}

	/**
	 * Looks up the form's elements by this input's name, which gives a NodeList when several
	 * controls share the name or a single node otherwise, and unchecks every other radio found.
	 * Controls of other types are left alone, and an input with no form has no group, so nothing
	 * happens.
	 */
	protected void deselectAllRadios()
	{
		if( null != getForm())
		{
			String name = getName();
			Object obj = getForm().getElements().item( name);
			if( obj instanceof NodeList)
			{
				NodeList radios = (NodeList)obj;

				for( int i = 0; i < radios.getLength(); i++ )
				{
					Node node = radios.item( i);
					if( node != this && node instanceof GomezHTMLInputElementImpl)
					{
						GomezHTMLInputElementImpl input = (GomezHTMLInputElementImpl)node;
						if( input.getType().equals( "radio"))
						{
							input.setChecked( false);
						}
					}
				}
			}
			else
			{
				// A single match is normally this input, in which case nothing is unchecked.
				if( obj != this && obj instanceof GomezHTMLInputElementImpl)
				{
					GomezHTMLInputElementImpl input = (GomezHTMLInputElementImpl)obj;
					if( input.getType().equals( "radio"))
					{
						input.setChecked( false);
					}
				}
			}
		}
	}

	public boolean getChecked()
	{
		String type = getType();
		// Any type other than checkbox or radio reports false even when it carries a checked
		// attribute.
		if( !type.equals( "checkbox") && !type.equals( "radio"))
			return false;
		// The checked state is the presence of the attribute, whatever its value.
		return hasAttribute( "checked");
	}

	public boolean getDefaultChecked()
	{
		return defaultChecked;
	}

	public boolean getReadOnly()
	{
		return W3cUtils.toBool( getAttribute( "readonly"));
	}

	public void setMaxLength(int maxLength)
	{
		setAttribute( "maxlength", maxLength);
	}

	public void setTabIndex(int tabIndex)
	{
		setAttribute( "tabindex", tabIndex);
	}

	public void setChecked(boolean checked)
	{
		setChecked( Boolean.valueOf( checked));
	}

	public void setChecked(Object value)
	{
		// A true value makes a radio clear the others in its group first, and the original value
		// object is what gets stored. A false value removes the attribute, which getChecked reads
		// as unchecked.
		boolean checked = W3cUtils.toBool( value);
		if( checked)
		{
			if( getType().equals( "radio"))
				deselectAllRadios();
			setAttribute( "checked", value);
		}
		else
		{
			removeAttribute( "checked");
		}
	}

	public void setDefaultValue(String value)
	{
		defaultValue = value;
		// For a checkbox, a new default value also replaces the current value.
		if( "checkbox".equalsIgnoreCase( getType()))
			setValue( defaultValue);
	}

	public void setDefaultChecked(boolean checked)
	{
		setDefaultChecked( Boolean.valueOf( checked));
	}

	public void setDefaultChecked(Object value)
	{
		defaultChecked = W3cUtils.toBool( value);
	}

	public void setReadOnly(boolean readOnly)
	{
		setAttribute( "readonly", Boolean.valueOf( readOnly));
	}

	public String getAccept()
	{
		return getAttribute( "accept");
	}

	public String getAccessKey()
	{
		return getAttribute( "accesskey");
	}

	public String getAlign()
	{
		return getAttribute( "align");
	}

	public String getAlt()
	{
		return getAttribute( "alt");
	}

	public String getDefaultValue()
	{
		return null != defaultValue ? defaultValue : getValue();
	}

	public String getSize()
	{
		return getAttribute( "size");
	}

	public String getSrc()
	{
		return getAttribute( "src");
	}

	public String getType()
	{
		// A missing type is stored as text with fromParser set, so the check in setAttribute that
		// throws after insertion does not apply.
		if( !hasAttribute( "type"))
			setAttribute( "type", "text", true);
		return getAttribute( "type");
	}

	public String getUseMap()
	{
		return getAttribute( "usemap");
	}

	public void setAccept(String accept)
	{
		setAttribute( "accept", accept);
	}

	public void setAccessKey(String accessKey)
	{
		setAttribute( "accesskey", accessKey);
	}

	public void setAlign(String align)
	{
		setAttribute( "align", align);
	}

	public void setAlt(String alt)
	{
		setAttribute( "alt", alt);
	}

	public void setSize(String size)
	{
		setAttribute( "size", size);
	}

	public void setSrc(String src)
	{
		setAttribute( "src", src);
	}

	public void setType(String typeStr)
	{
		// Changing the type through script is refused once the element has a parent. The value is
		// lower-cased and an empty string means text, so "CHECKBOX" becomes checkbox, while an
		// unknown name such as "date" throws instead of falling back to text.
		if( getParentElement() != null)
			throw DomException.invalidPropertyGetCommand( "type");

		if( null == typeStr || typeStr == Undefined.instance)
			throw DomException.invalidPropertyGetArgument( "type");

		typeStr = typeStr.toLowerCase();

		if( "".equals( typeStr))
			typeStr = "text";

		if( !VALID_TYPES.contains( typeStr))
			throw DomException.invalidPropertyGetArgument( "type");

		setAttribute( "type", typeStr);
	}

	public void setUseMap(String useMap)
	{
		setAttribute( "usemap", useMap);
	}

	public String getAttribute(String name)
	{
		String value = super.getAttribute( name);

		// src is resolved through the owner document, so getSrc and fetch get the calculated URL
		// string rather than the raw attribute.
		if( "src".equals( name))
		{
			value = getOwnerDocument().calculateUrlString( value);
		}

		return value;
	}

	/**
	 * Normalizes the type, disabled, checked and value attributes before
	 * storing them.
	 */
	@NOJS
	public void setAttribute(String name, Object value, boolean fromParser) throws DOMException
	{
		// Only the matching uses the lower-cased name; the superclass receives the name as given.
		String lowerName = name.toLowerCase();

		if( "type".equals( lowerName))
		{
			// Script may not change the type after insertion, but the parser may.
			if( getParentElement() != null && !fromParser)
				throw DomException.commandNotSupported();

			// A null, non-string or unknown type becomes text, so type="DATE" is stored as text.
			if( null == value || !(value instanceof String))
			{
				value = "text";
			}
			else
			{
				value = value.toString().toLowerCase();
				if( !VALID_TYPES.contains( value))
					value = "text";
			}
		}
		else if( "disabled".equals( lowerName) && fromParser)
		{
			// A disabled or checked attribute from the parser is stored as true whatever its text,
			// so checked="" still checks the box.
			value = true;
		}
		else if( "checked".equals( lowerName) && fromParser)
		{
			defaultChecked = true;
			value = true;
		}
		else if( "defaultvalue".equals( lowerName) && fromParser)
		{
			// A defaultvalue attribute from the parser is dropped and not stored.
			return;
		}
		else if( "value".equals( lowerName))
		{
			// Only the first value sets the default, so later script changes to value leave
			// reset's target alone.
			if( defaultValue == null)
				defaultValue = null == value ? null : value.toString();
		}

		super.setAttribute( name, value, fromParser);

		// A change to src or type may turn this into a loadable image input; fetch itself checks
		// whether it is in the document, is an image and has a src.
		if( "src".equalsIgnoreCase( name) || "type".equalsIgnoreCase( name))
		{
			// SRC or TYPE property has changed.
			fetch();
		}
	}
	
	@NOJS
	public void setInDocument(boolean inDocument)
	{
		super.setInDocument( inDocument);

		// Loads an image whose src was set before insertion, because fetch does nothing for
		// elements outside the document.
		if (inDocument)
		{
			fetch();
		}
	}

	/**
	 * Sends the request through the window's download manager with this element as the observer,
	 * so the reply arrives in observe. A malformed URL is logged, and no request or onload
	 * follows.
	 */
	protected void fetch()
	{
		if (!isInDocument())
			return;

		String url = getSrc();
		if (url != null && "image".equalsIgnoreCase(getType()))
		{
			try
			{
				getOwnerDocument().getParentWindow().getDownloadManager().sendRequest(new Request(new URL(url)), this);
				
			}
			catch( MalformedURLException e )
			{
				logger.error( "Invalid input type=image url: " + url, e);
			}
		}
	}
	
	/**
	 * Fires onload without looking at the reply or the event type.
	 */
	public void observe(HttpReply reply, Event type)
	{
		logger.debug( "input[type=image] loaded");
		fireEvent( "onload");
	}

	@NOJS
	public void reset()
	{
		// An empty default value leaves the current value as it is.
		if( !"".equals( getDefaultValue()))
			setValue( getDefaultValue());
		// Restoring true on a radio also unchecks the rest of its group through setChecked.
		if( "checkbox".equals( getType()) || "radio".equals( getType()))
			setChecked( getDefaultChecked());
	}

	public String getValue()
	{
		// A file input's value is the name set by script, not the value attribute.
		if( "file".equals( getType()))
			return getGomez_fileName();

		if( !hasAttribute( "value"))
		{
			// With no value attribute, checkboxes and radios submit "on" and a submit button
			// "Submit Query".
			if( "checkbox".equalsIgnoreCase( getType()) || "radio".equalsIgnoreCase( getType()))
				return "on";

			if( "submit".equalsIgnoreCase( getType()))
				return "Submit Query";
		}

		return super.getValue();
	}

	public String getGomez_fileName()
	{
		return fileName;
	}

	public void setGomez_fileName(String fileName)
	{
		this.fileName = fileName;
		logger.info( "Set file name to " + this.fileName);
	}

	public byte[] getGomez_fileContents()
	{
		return fileContents;
	}

	public void setGomez_fileContents(String b64File)
	{
		try
		{
			// The MIME decoder accepts line breaks in the input; invalid base64 is logged and
			// leaves the current contents unchanged.
			setGomez_fileContentsRaw( Base64.getMimeDecoder().decode( b64File));
		}
		catch( IllegalArgumentException e )
		{
			logger.error( "Failed to read base 64 file", e);
		}
	}

	public Object getGomez_fileContentsRaw()
	{
		return getGomez_fileContents();
	}

	/**
	 * Accepts a byte array, a String converted with the platform default charset, or a script
	 * array wrapper that is unwrapped first. Null is logged and ignored; any other type fails the
	 * cast, is logged as fatal and leaves the contents unchanged.
	 */
	public void setGomez_fileContentsRaw(Object raw)
	{
		if( raw == null)
		{
			logger.error( "No input specified to fileContentsRaw");
			return;
		}

		logger.info( "fileContentsRaw set to an object of type " + raw.getClass().getName());

		if( raw instanceof String)
			raw = ((String)raw).getBytes();

		if( raw instanceof NativeJavaArray)
		{
			raw = ((NativeJavaArray)raw).unwrap();
		}

		try
		{
			fileContents = (byte[])raw;
			logger.info( "Set file contents to a byte[] of size " + fileContents.length);

			// Logs up to the first 30 bytes in hex.
			for( int i = 0; i < 30 && i < fileContents.length; i++ )
			{
				logger.info( "byte " + i + "==" + Utils.hexDigit( fileContents[i]));
			}
		}
		catch( Exception e )
		{
			logger.fatal( "Failed to set raw contents", e);
		}
	}

	public String getGomez_fileContentType()
	{
		return fileContentType;
	}

	public void setGomez_fileContentType(String fileContentType)
	{
		this.fileContentType = fileContentType;
		logger.info( "Set file content type to " + this.fileContentType);
	}

	@NOJS
	public byte[] toPostData()
	{
		String type = getType();
		logger.info( "Writing an input of type " + type);
		// A submit is sent only when it was the clicked one, an unchecked checkbox or radio and
		// any button send nothing, image and file inputs use their own encoders, and every other
		// case goes to the superclass.
		if( "submit".equals( type) && !clicked)
			return emptyString();
		else if( "image".equals( type))
			return inputImagePostData();
		else if( "checkbox".equals( type) || "radio".equals( type))
		{
			if( !getChecked())
				return emptyString();
		}
		else if( "button".equals( type))
			return emptyString();
		else if( "file".equals( type))
			return filePostData();
		return super.toPostData();
	}

	/**
	 * The input must belong to a form, whose encoding picks the output: a multipart stanza, a
	 * plain text line, or URL-encoded pairs.
	 */
	public byte[] filePostData()
	{
		String postName = getName();
		GomezHTMLFormElementImpl form = getForm();
		if( form.isMultiPart())
		{
			if( null == fileName)
				fileName = "";
			// Build the multipart stanza for the file by hand.
			try
			{
				ByteArrayOutputStream content = new ByteArrayOutputStream();
				// For name doc and file a.txt this writes Content-Disposition: form-data;
				// name="doc"; filename="a.txt", then Content-Type: application/octet-stream, a
				// blank line and the raw bytes; the form then adds its boundary.
				content.write( "Content-Disposition: form-data; name=\"".getBytes());
				content.write( postName.getBytes());
				content.write( "\"; filename=\"".getBytes());
				content.write( fileName.getBytes());
				content.write( "\"\r\nContent-Type: ".getBytes());
				content.write( fileContentType.getBytes());
				content.write( "\r\n\r\n".getBytes());
				if( null != fileContents)
					content.write( fileContents);
				return form.wrapWithBoundary( content.toByteArray());
			}
			catch( IOException ioe )
			{
				// The write methods declare IOException, which is rethrown as an AssertionError
				// that keeps the original stack trace.
				AssertionError ae = new AssertionError( "Failed to create array from inputs");
				ae.setStackTrace( ioe.getStackTrace());
				throw ae;
			}
		}
		else if( form.isPlainText())
		{
			// Plain text sends only doc=a.txt followed by CRLF; the contents are not included.
			StringBuilder sb = new StringBuilder();
			sb.append( postName);
			sb.append( "=");
			if( null != fileName)
				sb.append( fileName);
			sb.append( "\r\n");
			return sb.toString().getBytes();
		}

		// URL-encoded form sends the encoded name and file name with a trailing & as separator,
		// for example doc=a.txt&, and no contents.
		StringBuilder sb = new StringBuilder();
		sb.append( NetUtils.wwwEncode( postName));
		sb.append( "=");
		if( null != fileName)
			sb.append( NetUtils.wwwEncode( fileName));
		sb.append( "&");
		return sb.toString().getBytes();
	}

	/**
	 * Nothing is sent unless this image was clicked. The coordinates are named x and y, or name.x
	 * and name.y when the input has a non-empty name, so name go with click(5,7) in a URL-encoded
	 * form gives go.x=5&go.y=7&.
	 */
	protected byte[] inputImagePostData()
	{
		if( !clicked)
			return emptyString();

		GomezHTMLFormElementImpl form = getForm();
		String name = getName();
		StringBuilder output = new StringBuilder();
		String xname = "x";
		String yname = "y";

		if( getForm().isMultiPart())
		{
			if( null != getName() && !getName().isEmpty())
			{
				xname = name + ".x";
				yname = name + ".y";
			}
			// The form builds a separate multipart stanza for each coordinate, and the bytes are
			// turned back into a String to join them.
			output.append( new String( form.getMultiPartStanza( xname.getBytes(), Integer.toString( x).getBytes())));
			output.append( new String( form.getMultiPartStanza( yname.getBytes(), Integer.toString( y).getBytes())));
		}
		else if( form.isPlainText())
		{
			if( null != name && !getName().isEmpty())
			{
				xname = name + ".x";
				yname = name + ".y";
			}
			output.append( xname);
			output.append( "=");
			output.append( x);
			output.append( "\r\n");
			output.append( yname);
			output.append( "=");
			output.append( y);
			output.append( "\r\n");
		}
		else
		{
			if( null != name && !getName().isEmpty())
			{
				// Only the name is URL-encoded; the coordinates are plain integers.
				String encName = NetUtils.wwwEncode( name);
				xname = encName + ".x";
				yname = encName + ".y";
			}
			output.append( xname);
			output.append( "=");
			output.append( x);
			output.append( "&");
			output.append( yname);
			output.append( "=");
			output.append( y);
			output.append( "&");
		}

		return output.toString().getBytes();
	}
}
