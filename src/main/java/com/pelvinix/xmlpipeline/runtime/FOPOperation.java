package com.pelvinix.xmlpipeline.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.avalon.framework.logger.ConsoleLogger;
import org.apache.avalon.framework.logger.Logger;
import org.apache.fop.apps.Driver;
import org.apache.fop.messaging.MessageHandler;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;

/**
 * Generate a PDF document from an XSL FO stream.
 * <p>
 * The output from this operation is always a PDF file.
 */
public class FOPOperation extends AbstractOperation
{
	/** Creates a new instance of FOPOperation.
	 */
	public FOPOperation (String operationName, Environment env)
	{
		super(operationName, env);
	}

	/** Indicates that this operation can generate a SAX ContentHandler.
	 */
	public boolean hasContentHandler(String portName)
	{
		// True for every port name.
		return true;
	}

	/** Returns a ContentHandler for input to this operation.
	 */
	public ContentHandler getContentHandler() throws PipelineException
	{
		traceContentHandler();
		
		// Set before the output is initialized so that a later init() returns at once instead of
		// demanding a default input edge.
		m_SAXInput = true;
		try
		{
			// set the output
			if ( ! initOutput(ContentType.BINARY) )  return null;
			
			// Runs after initOutput because the driver takes m_outputStream at creation; the
			// returned handler renders into that stream as the SAX events arrive.
			getDriver();
	        
		} catch (PipelineException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new PipelineException(getName()+": Unable to create SAX ContentHandler ",ex);
        }
		
        return m_driver.getContentHandler();
	}

	/** Initializes this operation for normal (non-SAX) input.
	 */
	public boolean init() throws Exception
	{
		// We're done if we're already initialized as a SAX consumer
		if ( m_SAXInput == true )  return true;
			
        if ( ! getRequiredDefaultInput() ) return false;  // ** RETURN **
        
		// set the output
		if ( ! initOutput(ContentType.BINARY) )  return false;
			
        return true;
	}
	
	/**
	 *  Renders the input, unless it was already fed through SAX, and
	 *  distributes the output.
	 */
	public void process() throws Exception
	{
		if ( m_SAXInput == false )
		{
			// NORMAL INPUT
			
			getDriver();
			
	        // Kept in a field so close() can release it even when rendering fails.
	        m_inputStream = m_inputEdge.getInputStream();
	        InputSource src = new InputSource(m_inputStream);
	        // Gives the parser a base for resolving relative references in the FO document.
	        src.setSystemId(m_inputEdge.getSystemId());
	        m_driver.setInputSource(src);
	        m_driver.run();
	
		} // end - non-SAX input
		
        // Runs for both input paths; with SAX input the PDF was already written while the events
        // were fed.
        distributeOutput();

	} // end -- process

    //=========================================================================
    //              Internal Implementation
    //-------------------------------------------------------------------------
    
	private void getDriver() throws IOException
	{
        // A new Driver on each call, rendering PDF only into whatever m_outputStream holds at this
        // moment.
        m_driver = new Driver();
        
        Logger logger = new ConsoleLogger(ConsoleLogger.LEVEL_INFO);
        // The screen logger is static, so every new driver replaces it for the whole process.
        MessageHandler.setScreenLogger(logger);
        m_driver.setLogger(logger);

        m_driver.setRenderer(Driver.RENDER_PDF);
        m_driver.setOutputStream(m_outputStream);
	}

    /** Closes any open resources
     */
    public void close()
    {
    	if ( m_inputStream != null )
    	{
    		// Close failures are ignored so the output stream and the base class are still closed.
    		try
    		{
    			m_inputStream.close();
    		} catch ( Throwable t ) {}
    		
    		m_inputStream = null;
    	}
    	if ( m_outputStream != null )
    	{
			try
			{
				m_outputStream.close();
			} catch ( Throwable t ) {}
    		m_outputStream = null;
    	}
    	super.close();
    }
    
    //=========================================================================
    //              DATA
    //-------------------------------------------------------------------------
    private boolean        m_SAXInput = false;       // is this operation a SAX consumer?
    protected Driver       m_driver;                 // the FOP Driver
    protected InputStream  m_inputStream;            // the normal input stream
    
    //=========================================================================
    //              DATA
    //-------------------------------------------------------------------------
    private static final List s_inputChoices;
    static
    {
        Integer[] tmp = {
             DataWrapper.DATA_SAX,
             DataWrapper.DATA_INPUT_STREAM,
             DataWrapper.DATA_FILE,
             DataWrapper.DATA_URL,
             DataWrapper.DATA_TEXT
        };
        s_inputChoices = Arrays.asList( tmp );
    }
    private static final List s_outputChoices;
    static
    {
        Integer[] tmp = {
             DataWrapper.DATA_OUTPUT_STREAM,
             DataWrapper.DATA_FILE,
             DataWrapper.DATA_URL
        };
        s_outputChoices = Arrays.asList( tmp );
    }
    
    public List getInputChoices(String portName, DataType dataType) { return s_inputChoices; }
    public List getOutputChoices() { return s_outputChoices; }
    public List getOutputChoices(String portName) { return s_outputChoices; }
}
