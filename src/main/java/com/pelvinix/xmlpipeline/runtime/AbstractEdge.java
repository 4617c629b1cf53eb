package com.pelvinix.xmlpipeline.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.xml.transform.Source;

import org.xml.sax.ContentHandler;

/**
 * This base edge holds the status and data passed from a source operation to a named sink port.
 * Its stream, source and handler accessors throw until a subclass overrides them.
 */
public class AbstractEdge implements Edge {
    /**
     * A new edge starts pending, which isOff counts as off and isAlreadyOff does not.
     */
    protected int m_status = STATUS_PENDING;
	protected Operation m_sourceOperation;
	protected Operation m_sinkOperation;
	protected String m_sinkPortName;
	protected DataType m_sourceDataType;
	protected DataType m_sinkDataType;
	protected DataWrapper m_object;
	protected Environment m_env;
	protected AbstractPipeline m_pipeline;
	private String m_name;
	private String m_baseURI;
	
	protected AbstractEdge(String name, Environment env, DataType sourceDataType,
		DataType sinkDataType) {
		m_name=name;
		// The base URI is copied once at construction, so later environment changes are not seen
		// by getBaseURI.
		m_baseURI=env.getBaseURI();		
		m_sinkDataType = sinkDataType;
		m_sourceDataType = sourceDataType;
		setEnvironment(env);
	}
	
	public Environment getEnvironment(){
		return m_env;		
	}
	private void setEnvironment(Environment env){
		m_env=env;
	}
	public RuntimeManager getManager(){
		return getEnvironment().getManager();
	}
	public String getName(){ return m_name; }
	
	/**
	 * Records the operations that the source and target 
	 * endpoints of the edge are connected to.
	 */
	public void setSourceOperation(Operation source){
		m_sourceOperation=source;
	}
	public void setSinkOperation(Operation target,String portName){
		m_sinkOperation=target;
		m_sinkPortName=portName;
	}
		
		
	public Operation getSinkOperation(){
		return m_sinkOperation;
	}
	
	public String getSinkPortName(){
		// A null port is reported as "Default Input", but getSinkChoices and canAcceptSAX pass the
		// raw field, null included.
		return (m_sinkPortName==null? "Default Input" : m_sinkPortName);
	}

	
	/** 
	 * Closes the edge. This is called after it is signaled that 
	 * edge processing has completed, and it is time to close 
	 *  related resources, delete temp files,
	 * etc. Subclasses should override this and do their stuff.
	 * The default implementation does nothing.
	 */
	public void close(){};
	
	/**
	 * @return  the current status of the edge.
	 */
	public int getStatus(){ return m_status; }

	/**
	 *  Subclasses should call this when they change their underlying datasource.
	 */
	public void setStatus(int status){ m_status=status; }
	
	/**
	 *  @return true if the edge is closed or still new.
	 */
	public boolean isOff(){ 
		return (m_status==STATUS_OFF) ||(m_status==STATUS_PENDING);
	}
	/**
	 * @return true if the edge is in a "CLOSED" state which is a sure sign that 
	 *  no further changes will be made to it. 
	 */
	public boolean isAlreadyOff(){ 
		return (m_status==STATUS_OFF);
	}
	
	/**
	 *  @return true if the edge has been marked as \"isReady\" 
	 *  and not yet marked as closed.
	 *  
	 */
	public boolean isReady(){ 
		return (m_status==STATUS_READY);
	}
	
	/**
	 * The edge status is set to ready. 
	 */
	public void setReady() throws IOException{ safeSetReady();  }
	/**
	   * @see <code>setReady()</code>
	 */
	public void safeSetReady(){  m_status=STATUS_READY; }
	
	public void turnOff() { m_status=STATUS_OFF; }
	
	/**
	 * Gets a source that connects to the source end of the edge.
	 * This is intended to allow the edge to be processed by a non-Pipeline process.
     */
    public Source getSource() throws IOException {
        throw new RuntimeException("The method getSource is not implemented for " + this.getClass()+"("+getName()+")");
    }
	/**
	 * Gets a stream that connects to the source end of the edge.
	 * This is intended to allow the edge to be processed by a non-Pipeline process.
    */
	public InputStream getInputStream() throws IOException {
	    throw new RuntimeException("The method getInputStream is not implemented for " + this.getClass()+"("+getName()+")");
	}

    public String getSystemId() {
	    throw new RuntimeException("The method getSystemId is not implemented for " + this.getClass()+"("+getName()+")");
	}

    protected String getBaseURI() {
        return m_baseURI;
	}
    
    /**
     * Gets a stream that will allow the client of the edge to write 
     * out data to the edge. It is up to the edge how this will be 
     * handled.
     */
	public OutputStream getOutputStream() throws IOException {
	    throw new RuntimeException("The method getOutputStream is not implemented for " + this.getClass()+"("+getName()+")");
	}
	
	/**
	 * Gets a {@link ContentHandler} object that can be used to write 
	 * SAX2 XML Data to the edge. It is up to the edge implementation
	 * how this will be handled.
	 * 
	 * @throws PipelineException
	 */
	public ContentHandler getContentHandler() throws  PipelineException { 
	    throw new RuntimeException("The method getContentHandler is not implemented for " + this.getClass()+"("+getName()+")");
	}
	
	/**
	 * @return the input choices of the sink operation for this edge
	 */
	public List getSinkChoices() {
		// setSinkOperation must be called before this method.
		if(m_sinkOperation==null)
			throw new RuntimeException(getName()+": Edge.getSinkChoices called but m_targetOperation is null.");
		return m_sinkOperation.getInputChoices(m_sinkPortName,
				m_sinkDataType); // Subclasses will probably want to do something fancier here.
	}

	/**
	 * @return the data type at the source end of the edge
	 */
	public DataType getSourceDataType() {
		return m_sourceDataType;
	}

	/**
	 * @return the data type at the sink end of the edge
	 */
	public DataType getSinkDataType() {
		return m_sinkDataType;
	}
		
	public boolean canAcceptSAX() throws PipelineException{
		//Retrieve the Input from the Operation that resolves to this edge.		
	    // NOTE: getSinkDataType not being checked
		return m_sinkOperation.canAcceptSAX(m_sinkPortName); 
	}

    /** 
     *   set the value of the data on the edge.
     *   The status of the edge is set to ready.
     */
    protected void safeSetData(DataWrapper obj) {
    	// The data is stored before the status becomes ready.
    	m_object = obj;
    	safeSetReady();
    }

    /**
     * Set the data on the edge.
     * If the sink operation is a StopOperation then it is stopped
     *  before the data is set.
     * 
     * @throws PipelineException 
     *
     */
    public void setData(DataWrapper obj) throws PipelineException {
        // The stop sink is notified before the data is stored. If doStop throws, neither the data
        // nor the status changes.
        if(isStop()) {
            ((StopOperation)getSinkOperation()).doStop();
        }
        safeSetData(obj);
    }

    /** gets the value for the DataObject stored in the Port. */
    public DataWrapper getData() {
        return m_object;
    }

    /** 
    *  Return DataObject on the port but converted to the input
    *  type of the sink of the edge.  Throws if the data cannot
    *  be converted to text.
    *  <p>
    *  This is a "once only" conversion - the result is not cached.
    */
    public DataWrapper getConvertedData() throws Exception {
        // A wrapper already of the needed kind is returned as is. Only other data is converted,
        // freshly on each call.
        DataType sinkType = getSinkDataType();
        int iSinkTypeId  = sinkType.getType();
        DataWrapper.DOMWrapper domWrapper;
        DataWrapper.TextWrapper textWrapper;
        // node and document sinks take a DOM, all others take text
        if ((iSinkTypeId == DataType.TYPE_NODE) || (iSinkTypeId == DataType.TYPE_DOCUMENT)) {
            //@@TO DO: pass a TransformErrorListener conversion ? - instantiate in StylusOperation and pass here : where is the source of the XML.
            if (m_object instanceof DataWrapper.DOMWrapper) {
                domWrapper = ((DataWrapper.DOMWrapper)m_object);
            } else {
                domWrapper = (DataWrapper.DOMWrapper)(m_object.convertTo(DataWrapper.DATA_DOM));
            }
            return domWrapper;
        } else {
            if (m_object instanceof DataWrapper.TextWrapper) {
                textWrapper = ((DataWrapper.TextWrapper)m_object);
            } else {
                // The text branch checks convertibility first and fails with its own message.
                if (!m_object.canConvertTo(DataWrapper.DATA_TEXT)) {
                    throw new RuntimeException("Unable to convert parameter data to a String");
                }
                textWrapper = (DataWrapper.TextWrapper)(m_object.convertTo(DataWrapper.DATA_TEXT));
            }
            return textWrapper;
        }
    }

	public boolean isStop(){
		// A missing sink operation yields false here rather than throwing.
		return getSinkOperation() instanceof StopOperation;
	}	
	public void doStop() throws PipelineException {
	    ((StopOperation)getSinkOperation()).doStop();
	}

    public boolean isWarning(){
        return getSinkOperation() instanceof WarningOperation;
    }    
    public void doWarning() throws PipelineException {
        ((WarningOperation)getSinkOperation()).issueWarning();
    }
}
