package com.pelvinix.xmlpipeline.runtime;

import com.obdelor.stylus.io.StylusFileFactory;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.TypeInfoProvider;
import javax.xml.validation.Validator;
import javax.xml.validation.ValidatorHandler;

import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DefaultHandler2;
import org.xml.sax.ext.LexicalHandler;

/**
 *  The base class for JAXP validation operations.
 *  <p>
 *   The derived classes must implement the <code>getSchemaFactory()</code>
 *   that returns the desired <code>SchemaFactory</code>.  The base class
 *   uses that factory to load the <code>Schema</code>.
 *   <p>
 *   SAX input is accepted only when the operation aborts on errors.
 *   The output is SAX when the operation aborts on errors and a single
 *   edge that accepts SAX is attached to the Valid port; otherwise a DOM
 *   is produced.
 *   <p>
 *   Invalid documents are sent to the Invalid port, valid ones to the
 *   Valid port.
 */
public abstract class JAXPValidateOperation extends ValidateOperation
{
	/** Creates a new instance of JAXPValidateOperation
	 */
	public JAXPValidateOperation(String operationName, Environment env)
	{
		super(operationName, env);
	}
	
	/**
	 *  Get the SchemaFactory to be used for schema validation.
	 */
	public abstract SchemaFactory getSchemaFactory();

	/** Indicates that this operation can generate a SAX ContentHandler.
	 */
	public boolean hasContentHandler(String portName)
	{
		return getAbortOnError();
	}

	/**
	 * Returns a validating ContentHandler for SAX input, or null if
	 * errors do not abort the pipeline.
	 */
	public ContentHandler getContentHandler() throws PipelineException
	{
		ContentHandler sax;
		
		if ( ! getAbortOnError() )  return null;
		
		try
		{
			// set the output
			if ( ! initOutput(ContentType.XML) )  return null;
			
			traceContentHandler();

			m_schemaFactory = getSchemaFactory();
			m_schema = loadSchemas();
	        
		} catch (PipelineException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new PipelineException(getName()+": Unable to create SAX ContentHandler ",ex);
        }
		
		// Set only after setup succeeded, so a failed attempt leaves init() on the normal-input
		// path.
		m_SAXInput = true;
		
		// A null result passes the cast; validateSAXtoSAX then validates without forwarding the
		// events.
		if ( m_result == null  ||  (m_result instanceof SAXResult) )
		{
			sax = validateSAXtoSAX((SAXResult)m_result);
		}
		else
		{
			sax = validateSAXtoNonSAX(m_result);
		}
		
		return sax;
	}

	/** Initializes this operation for normal (non-SAX) input.
	 */
	public boolean init() throws Exception
	{
		// We're done if we're already initialized as a SAX consumer
		if ( m_SAXInput == true )  return true;
			
        if ( ! getRequiredDefaultInput() ) return false;  // ** RETURN **
        
        // Edge lists must exist before initOutput, which reads m_validEdgeList to choose SAX
        // output.
        initEdgeLists();
        prepareInvalidCopy();
        m_schemaFactory = getSchemaFactory();
		// The schema loads before the output is chosen, so an unresolvable schema fails init
		// before any output exists.
		m_schema = loadSchemas();
		
		// set the output
		if ( ! initOutput(ContentType.XML) )  return false;
			
        return true;
	}
	
	/** Executes the validation operation.
	 */
	public void process() throws Exception
	{
		Source src = null;

		try
		{
			// With SAX input the events were already validated through the handler from
			// getContentHandler, which set m_errorsFound; only the finally block does work.
			if ( m_SAXInput == false )
			{
				// NORMAL INPUT
				
				src = m_inputEdge.getSource();
		        
				// check if we need to do something special
				if ( (m_result instanceof DOMResult || m_result == null) &&
					 src instanceof DOMSource )
				{
					// DOM to DOM & DOM to SAX
					validateDOMtoDOM((DOMSource)src, (DOMResult)m_result);
				}
				else if ( getAbortOnError() )
				{
					// abort on error, generate SAX events
					if ( m_result == null  ||  m_result instanceof SAXResult )
					{
						// NON DOM to SAX
						validateNonSAXtoSAX(src, (SAXResult)m_result);
					}
					else
					{
						// NON DOM to NON SAX
						validateNonSAXtoNonSAX(src, m_result);
					}
				}
				else
				{
					// don't abort on error, we need a DOM to track errors
					if ( m_result != null  &&  !(m_result instanceof DOMResult) )
					{
						// the result is not a DOM, so validate through a temporary DOM
						if ( src instanceof DOMSource )
						{
							// DOM to NON DOM
							validateDOMtoNonDOM((DOMSource)src, m_result);
						}
						else
						{
							// NON DOM to NON DOM
							validateNonDOMtoNonDOM(src, m_result);
						}
					}
					else
					{
						// NON DOM to DOM
						validateNonDOMtoDOM(src, (DOMResult)m_result);
					}
				}
			} // end queue input
		
		} catch ( SAXParseException ex ) {
			// A parse error marks the document invalid instead of failing the operation.
			m_errorsFound = true;
		} catch ( PipelineException ex ) {
			// Still distributed in the finally block before it propagates.
			m_errorsFound = true;
			throw ex;
		} catch ( Exception ex ) {
			m_errorsFound = true;
			// Any other failure is reported and then treated like an invalid document.
			getManager().println("Error during validation "+ex);
		} finally {
			if ( src != null)
			{
				// if a streamSource, close the stream, if needed
				if (src instanceof StreamSource  &&
						((StreamSource)src).getInputStream() != null)
				{
					try {
						((StreamSource)src).getInputStream().close();
					} catch (IOException ex) {}
				}
				src = null;
			}
			// Output is distributed either way, then the edges of the other port are turned off,
			// so only one of Valid and Invalid receives data.
			if ( ! m_errorsFound )
			{
				if (m_stopIfValid != null) m_stopIfValid.doStop();
				distributeOutput();
				turnOffOutputEdges(m_invalidEdgeList);
			}
			else
			{
				if (m_stopIfInvalid != null) m_stopIfInvalid.doStop();
				distributeOutput();
				turnOffOutputEdges(m_validEdgeList);
			}
		}
		
	} // end -- process

    //=========================================================================
    //  Implementation
    //-------------------------------------------------------------------------

	// The direction of the transform is denoted in the method name in the
	// order FROM TO.
	
	/**
	 *  Validate SAX input, serializing the validated events into a
	 *  non-SAX result.
	 */
	protected ValidatorHandler validateSAXtoNonSAX(Result result) throws PipelineException
	{
		// The transformer handler serializes the validated events into the non-SAX result.
		TransformerHandler sax = getManager().getSAXTransformer();
		sax.setResult(result);
		return validateSAXtoSAX(new SAXResult(sax));
	}
	
	/**
	 * Validate SAX to SAX.
	 * 
	 * @param result SAXResult
	 * @return the validator
	 */
	protected ValidatorHandler validateSAXtoSAX(SAXResult result)
	{
		
		ValidatorHandler vh = getValidatorHandler();
		// With a null result the validator still throws on errors, but its events go nowhere.
		if (result != null) vh.setContentHandler(result.getHandler());
		return vh;
	}
	
	/**
	 *  Non SAX input but we have SAX output.  The input is pushed through
	 *  a null transform into the validator, which feeds the SAX result.
	 */
	protected void validateNonSAXtoSAX(Source source, SAXResult result)
		throws PipelineException, TransformerException
	{
		Transformer xformer = getManager().getNullTransformer();
		// The null transform parses the source and replays it as SAX events into the validator.
		xformer.transform(source, new SAXResult(validateSAXtoSAX(result)));
	}
	
	/**
	 *  Validate DOM source to DOM result.  This is the simplest result.
	 */
	protected void validateDOMtoDOM(DOMSource source, DOMResult result)
		throws SAXException, IOException
	{
		// A new Validator per call: the Schema may be shared, a Validator may not. Errors reach
		// this operation's ErrorHandler callbacks.
		Validator v = getValidator();
        v.validate(source, result);
	}
	
	/**
	 *  Validate non DOM source, we need a transform chain to make this happen.
	 */
	protected void validateNonSAXtoNonSAX(Source source, Result result)
		throws PipelineException, TransformerException
	{
		// Push the non-DOM into a SAX transform to feed the validator
		TransformerHandler xformer = getManager().getSAXTransformer();
		xformer.setResult(result);
		
		validateNonSAXtoSAX(source, new SAXResult(xformer));
	}

	/**
	 *  Validate Non DOM source into a DOM result.
	 */
	protected void validateNonDOMtoDOM(Source source, DOMResult result)
		throws PipelineException, TransformerException, SAXException, IOException
	{
		// First we have to transform into a DOM that the validator
		// understands, then call the DOM to DOM method above
		// We need to put this document through a transform to make
		// sure we have one DocumentElement.
		Transformer nulltrans = getManager().getNullTransformer();
		DOMResult tempResult = new DOMResult();
		nulltrans.transform(source, tempResult);
		DOMSource tempSource = new DOMSource(tempResult.getNode());
		validateDOMtoDOM(tempSource,result);
	}
	
	/**
	 *  Validate DOM source to a non DOM result (SAX, stream...)
	 */
	protected void validateDOMtoNonDOM(DOMSource source, Result result)
		throws SAXException, IOException, PipelineException, TransformerException
	{
		// validate the document
		DOMResult tempResult = new DOMResult();
		// Validation goes to a temporary DOM first, so an error throws before anything is written
		// to the result.
		validateDOMtoDOM(source, tempResult);
		// pull out the DOM
		DOMSource tempSource = new DOMSource(tempResult.getNode());
		Transformer nulltrans = getManager().getNullTransformer();
		nulltrans.transform(tempSource, result);
	}
	
	/**
	 * Convert non DOM source to non DOM destination.  Result must not be
	 * a DOMResult (otherwise you're using DOM to DOM)
	 */
	protected void validateNonDOMtoNonDOM(Source source, Result result)
		throws PipelineException, TransformerException, SAXException, IOException
	{
		// First we have to transform into a DOM that the validator
		// understands, then call the DOM to non DOM method above
		// We need to put this document through a transform to make
		// sure we have one DocumentElement.
		Transformer nulltrans = getManager().getNullTransformer();
		DOMResult tempResult = new DOMResult();
		nulltrans.transform(source, tempResult);
		DOMSource tempSource = new DOMSource(tempResult.getNode());
		validateDOMtoNonDOM(tempSource,result);

	}
	
	/**
	 * Get the appropriate validator.
	 * @return a validator that reports errors to this operation
	 */
	protected Validator getValidator()
	{
		Validator v = m_schema.newValidator();
        v.setErrorHandler(this);
		return v;
	}
	
	/**
	 * Get the appropriate ValidatorHandler
	 */
	protected ValidatorHandler getValidatorHandler()
	{
		// No error handler is set here, so the JAXP default applies: errors and fatal errors are
		// thrown as SAXParseException and warnings are ignored. The filter records each thrown
		// error before rethrowing.
		ValidatorHandler handler = m_schema.newValidatorHandler();
		return new ValidatorFilter(this, handler);
	}
	
	/**
	 * Load the XMLSchemas associated with the definitions to be validated.
	 */
	protected Schema loadSchemas()
		throws SAXException, TransformerException, PipelineException
	{
		if (m_schemaUrlArray == null || m_schemaUrlArray.length == 0)
		{
			// With no schema locations, JAXP builds a schema from the hints in each instance
			// document, such as xsi:schemaLocation for W3C XML Schema.
			return m_schemaFactory.newSchema();
		}
		int i;
		StreamSource[] ssources = new StreamSource[m_schemaUrlArray.length];
		try
		{
			for ( i = 0;  i < m_schemaUrlArray.length;  i++ )
			{
				// Every location must resolve before the schema is built; the first unresolved one
				// aborts the load.
				ssources[i] = StylusFileFactory.createSource(m_schemaUrlArray[i], getBaseURI(), true);
				if (ssources[i] == null)
				{
				    throw new PipelineException("Unable to resolve schema " + m_schemaUrlArray[i]);
				}
			}
			return m_schemaFactory.newSchema(ssources);
			
		} finally {
			// Closes the streams of every source created so far, also when resolution or schema
			// building failed part way; null entries are skipped.
			for (i = 0; i < m_schemaUrlArray.length; i += 1)
			{
				if (ssources[i] != null &&
						ssources[i].getInputStream() != null)
				{
					try {
						ssources[i].getInputStream().close();
					} catch (IOException ex) {}
				}
			}
		}
	}

    public void close()
    {
    	super.close();
    }

    //=========================================================================
    //  DATA
    //-------------------------------------------------------------------------
    protected SchemaFactory     m_schemaFactory = null;     // Schema factory (created when needed)
    protected Schema            m_schema = null;            // The schema -- the schema is thread safe

    /**
     * Wraps a ValidatorHandler so every validation error thrown from a SAX callback marks the
     * owning operation invalid; all other ValidatorHandler calls go straight to the wrapped
     * handler.
     */
    public static class ValidatorFilter extends ValidatorHandler
        implements ContentHandler, LexicalHandler, Locator
    {
        private ValidatorHandler m_handler;
        private LexicalHandler m_lexer;
        private Locator m_locator;
		private final JAXPValidateOperation operation;
        
        public ValidatorFilter(JAXPValidateOperation op, ValidatorHandler handler)
        {
        	this.operation = op;
            m_handler = handler;
            // Lexical events reach the validator only if it implements LexicalHandler; otherwise
            // DefaultHandler2 discards them.
            if (handler instanceof LexicalHandler)
            {
                m_lexer = (LexicalHandler)handler;
            }
            else
            {
                m_lexer = new DefaultHandler2();   // drops the lexical events
            }
        }
        
        public void setDocumentLocator(Locator l)
        {
            m_locator = l;
            m_handler.setDocumentLocator(l);
        }
        
        public void startDocument() throws SAXException
        {
            // Guarantees the wrapped validator a locator; this filter reports no position (null
            // ids, line and column 0).
            if (m_locator == null)
            {
                // Only set to this if there isn't another locator set
                setDocumentLocator(this);
            }
            try
            {
                m_handler.startDocument();
            }
            catch (SAXException se)
            {
                // Every callback routes validator errors through throwAppropriateError, which
                // records the failure and rethrows, ending the parse.
                operation.throwAppropriateError(se);
            }
        }
        public void endDocument() throws SAXException
        {
            try
            {
                m_handler.endDocument();
            }
            catch (SAXException se)
            {
                operation.throwAppropriateError(se);
            }
        }
        public void startPrefixMapping(String prefix, String uri) throws SAXException
        {
            try
            {
                m_handler.startPrefixMapping(prefix,uri);
            }
            catch (SAXException se)
            {
                operation.throwAppropriateError(se);
            }
        }

        public void endPrefixMapping(String prefix) throws SAXException
        {
            try
            {
                m_handler.endPrefixMapping(prefix);
            }
            catch (SAXException se)
            {
                operation.throwAppropriateError(se);
            }
        }
        
        public void startElement(String uri,
                                 String localName,
                                 String qName,
                                 Attributes atts)
            throws SAXException
        {
            try
            {
                m_handler.startElement(uri,localName,qName,atts);
            }
            catch (SAXException se)
            {
                operation.throwAppropriateError(se);
            }
        }
        
        public void endElement(String uri,
                               String localName,
                               String qName)
            throws SAXException
        {
            try
            {
                m_handler.endElement(uri,localName,qName);
            }
            catch (SAXException se)
            {
                operation.throwAppropriateError(se);
            }
        }
        public void characters(char[] ch,
                               int start,
                               int length)
            throws SAXException
        {
            try
            {
                m_handler.characters(ch,start,length);
            }
            catch (SAXException se)
            {
                operation.throwAppropriateError(se);
            }
        }
        public void ignorableWhitespace(char[] ch,
                                        int start,
                                        int length)
            throws SAXException
        {
            try
            {
                m_handler.ignorableWhitespace(ch,start,length);
            }
            catch (SAXException se)
            {
                operation.throwAppropriateError(se);
            }
        }
        public void processingInstruction(String target,
                                          String data)
            throws SAXException
        {
            try
            {
                m_handler.processingInstruction(target,data);
            }
            catch (SAXException se)
            {
                operation.throwAppropriateError(se);
            }
        }
        
        public void skippedEntity(String name)
            throws SAXException
        {
            try
            {
                m_handler.skippedEntity(name);
            }
            catch (SAXException se)
            {
                operation.throwAppropriateError(se);
            }
        }
        
        // Lexical handler
        
        public void startDTD(String name, String public_id, String system_id)
            throws SAXException
        {
            try
            {
                m_lexer.startDTD(name,public_id,system_id);
            }
            catch (SAXException se)
            {
                operation.throwAppropriateError(se);
            }
        }
        
        public void endDTD()
            throws SAXException
        {
            try
            {
                m_lexer.endDTD();
            }
            catch (SAXException se)
            {
                operation.throwAppropriateError(se);
            }
        }
        
        
        public void startEntity(String name)
            throws SAXException
        {
            try
            {
                m_lexer.startEntity(name);
            }
            catch (SAXException se)
            {
                operation.throwAppropriateError(se);
            }
        }
        
        public void endEntity(String name)
            throws SAXException
        {
            try
            {
                m_lexer.endEntity(name);
            }
            catch (SAXException se)
            {
                operation.throwAppropriateError(se);
            }
        }
        
        
        public void startCDATA()
            throws SAXException
        {
            try
            {
                m_lexer.startCDATA();
            }
            catch (SAXException se)
            {
                operation.throwAppropriateError(se);
            }
        }
        
        public void endCDATA()
            throws SAXException
        {
            try
            {
                m_lexer.endCDATA();
            }
            catch (SAXException se)
            {
                operation.throwAppropriateError(se);
            }
        }
        
        public void comment(char[] ch, int start, int length)
            throws SAXException
        {
            try
            {
                m_lexer.comment(ch, start, length);
            }
            catch (SAXException se)
            {
                operation.throwAppropriateError(se);
            }
        }

		/* (non-Javadoc)
		 * @see javax.xml.validation.ValidatorHandler#setContentHandler(org.xml.sax.ContentHandler)
		 */
		public void setContentHandler(ContentHandler receiver) {
			m_handler.setContentHandler(receiver);
		}

		/* (non-Javadoc)
		 * @see javax.xml.validation.ValidatorHandler#getContentHandler()
		 */
		public ContentHandler getContentHandler() {
			return m_handler.getContentHandler();
		}

		/* (non-Javadoc)
		 * @see javax.xml.validation.ValidatorHandler#setErrorHandler(org.xml.sax.ErrorHandler)
		 */
		public void setErrorHandler(ErrorHandler errorHandler) {
			m_handler.setErrorHandler(errorHandler);
		}

		/* (non-Javadoc)
		 * @see javax.xml.validation.ValidatorHandler#getErrorHandler()
		 */
		public ErrorHandler getErrorHandler() {
			return m_handler.getErrorHandler();
		}

		/* (non-Javadoc)
		 * @see javax.xml.validation.ValidatorHandler#setResourceResolver(org.w3c.dom.ls.LSResourceResolver)
		 */
		public void setResourceResolver(LSResourceResolver resourceResolver) {
			m_handler.setResourceResolver(resourceResolver);
		}

		/* (non-Javadoc)
		 * @see javax.xml.validation.ValidatorHandler#getResourceResolver()
		 */
		public LSResourceResolver getResourceResolver() {
			return m_handler.getResourceResolver();
		}
		
		/* (non-Javadoc)
		 * @see javax.xml.validation.ValidatorHandler#getTypeInfoProvider()
		 */
		public TypeInfoProvider getTypeInfoProvider() {
			return m_handler.getTypeInfoProvider();
		}

		/* (non-Javadoc)
		 * @see org.xml.sax.Locator#getPublicId()
		 */
		public String getPublicId() {
			return null;
		}

		/* (non-Javadoc)
		 * @see org.xml.sax.Locator#getSystemId()
		 */
		public String getSystemId() {
			return null;
		}

		/* (non-Javadoc)
		 * @see org.xml.sax.Locator#getLineNumber()
		 */
		public int getLineNumber() {
			return 0;
		}

		/* (non-Javadoc)
		 * @see org.xml.sax.Locator#getColumnNumber()
		 */
		public int getColumnNumber() {
			return 0;
		}
        
    }
    
    /**
     * Records the validation failure, reports it and rethrows it.
     * 
     * @param e the validation error
     * @throws SAXException always, the given error
     */
    private void throwAppropriateError(SAXException e) throws SAXException
    {
        // Set before the rethrow so process() routes the document to the Invalid port even though
        // it swallows SAXParseException.
        m_errorsFound = true;
        getManager().println(getName()+": failed validation: "+e);
        throw e;
    }
    
    
    //=========================================================================
    //  DATA
    //-------------------------------------------------------------------------
    
    private static final List s_InputChoices;
    static
    {
        Integer[] tmp = {
                DataWrapper.DATA_SAX,
                DataWrapper.DATA_DOM,
                DataWrapper.DATA_FILE,
                DataWrapper.DATA_URL,
                DataWrapper.DATA_INPUT_STREAM,
                DataWrapper.DATA_TEXT
        };
        
        // Arrays.asList gives a fixed-size list backed by the array and shared by all instances;
        // callers must not change it.
        s_InputChoices = Arrays.asList(tmp);
    }
    
    /**
     * DOM input lets process() validate directly when the result is also a DOM.
     */
    public List getInputChoices(String portName, DataType dataType) { return s_InputChoices; }

    private static final List s_outputChoices;
    static
    {
        Integer[] tmp = {
                DataWrapper.DATA_DOM,
                DataWrapper.DATA_OUTPUT_STREAM,
                DataWrapper.DATA_FILE
        };
        s_outputChoices = Arrays.asList(tmp);
    }
    
    public List getOutputChoices() { return s_outputChoices; }
    
	/**
	 * initOutput checks this together with the edge before choosing SAX output.
	 */
	public boolean canGenerateSAX()
	{
		return getAbortOnError();
	}

    /**
     * Output SAX directly when errors abort the pipeline and a single
     * SAX-accepting edge is attached to the Valid port; otherwise build
     * a DOM and distribute it according to the validation outcome.
     * 
     * @throws Exception
     * @return always true
     */
    protected boolean initOutput(ContentType ct) throws Exception
    {
        // Do we really need to output a DOM?
        if (getAbortOnError() &&
        	m_validEdgeList != null &&
        	m_validEdgeList.size() == 1)
        {
        	// Exactly one Valid edge is required; with none or several the output is built as a
        	// DOM.
        	Edge edge = (Edge)m_validEdgeList.get(0);
        	ContentHandler sax = null;
        	if (canGenerateSAX() && edge.canAcceptSAX() &&
        		(sax = edge.getContentHandler()) != null)
        	{
        		m_result = new SAXResult(sax);
        		// No distributor: events go straight to the edge while they are validated, and
        		// nothing is copied to the Invalid port.
        		setOutputDistributor(null);
        		return true;
        	}
        }
        
        // It's a DOM, baby
		m_result = new DOMResult();
		
		// Then we distribute it based on the success or failure of the document
		setOutputDistributor(new AbstractOperation.OutputDistributor()
		{

		    public void distribute() throws PipelineException
		    {
		        if (m_errorsFound)
		        {
		            // m_errorsFound is read when distribute() runs, so this must follow
		            // validation. The Invalid port gets the copy from getInvalidCopy, not
		            // m_result.
		            setOutputEdgesObject(getInvalidCopy(), m_invalidEdgeList);
		        }
		        else
		        {
		            setOutputEdgesObject(new DataWrapper.DOMWrapper((DOMResult)m_result, getEnvironment()), m_validEdgeList);
		        }
		    }
		    
		});
		
    	return true;
    }
        
}
