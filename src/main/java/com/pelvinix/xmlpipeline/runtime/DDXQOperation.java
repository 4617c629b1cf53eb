/*
 * Runs an XQuery script as one pipeline step. init first checks that every input port has at least
 * one live edge, then prepares the script on a connection from the collection set and binds each
 * port's edge data to the external variable of the same name. If any of these steps finds nothing
 * to work with, init turns off all output edges and returns false. process then executes the
 * prepared expression and sends the result, wrapped as a sequence wrapper, to the output edges.
 * setXQueryCollections has to be called before init, and close releases the prepared expression
 * before the superclass cleanup runs.
 */
package com.pelvinix.xmlpipeline.runtime;

import com.ddtek.xquery.XQConnection;
import com.ddtek.xquery.XQException;
import com.ddtek.xquery.XQPreparedExpression;
import com.ddtek.xquery.XQSequence;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

public class DDXQOperation extends XQueryOperation 
{
	/**
	 * Assigned only by setXQueryCollections; init dereferences it as soon as a script source
	 * exists, so it must be set by then.
	 */
	protected DDXQCollectionSet m_DDXQCollectionSet;
	/**
	 * Obtained in init and used to prepare the script and to evaluate standalone expressions in
	 * convertDefault and evalDDXQParameter; it stays null until init reaches the script-source
	 * step.
	 */
	protected XQConnection		m_XQConnection;
	/**
	 * Holds the compiled script with its bound external variables; process executes it and close
	 * releases it.
	 */
	protected XQPreparedExpression m_preparedExpression;
	
	public DDXQOperation(String name, ContentType contentType, Environment env)
	{
		super(name, contentType, env);
	}
	
	/**
	 * No port takes a SAX content handler; every input reaches the query through edge data in
	 * bindOneParameter.
	 */
	public boolean hasContentHandler(String port)
	{
		return false;
	}
	
	public boolean init()
		throws Exception
	{
		// First pass over the ports: a port whose edges are all null or already off has no
		// possible value, so the step is skipped before any script is prepared; for example, edges
		// [null, offEdge] leave allEdgesOff true, and an empty edge list counts as all off too.
		Iterator<String> iter = m_inputPortMap.keySet().iterator();
		while (iter.hasNext())
		{
			String portName = iter.next();
			List<Edge> edgeList = (List<Edge>) m_inputPortMap.get(portName);
			boolean allEdgesOff = true;
			Iterator<Edge> edgeIterator = edgeList.iterator();
			while (edgeIterator.hasNext())
			{
				Edge edge = edgeIterator.next();
				if (edge != null && !edge.isAlreadyOff())
				{
					allEdgesOff = false;
					break;
				}
			}
			if (allEdgesOff)
			{
				this.traceSkipping("There is no value for external variable $" + portName);
				this.turnOffAllOutputEdges();
				return false;
			}
		}
		
		StreamSource scriptSource = getScriptSource();
				
		if (scriptSource == null) // was script file name supplied?
		{
			this.traceSkipping("no .xquery file was specified.");
			this.turnOffAllOutputEdges();
			return false;
		}
		// The script's system id is passed to the collection set to pick the connection the script
		// is prepared on.
		m_XQConnection = m_DDXQCollectionSet.getDDXQConnection(scriptSource.getSystemId());
		InputStream inStream = null;
		try
		{
			inStream = scriptSource.getInputStream();
			// Any failure while reading or compiling the script is rethrown unchecked with the
			// original as its cause.
			m_preparedExpression = m_XQConnection.prepareExpression(new InputStreamReader(inStream));
		}
		catch (Throwable t)
		{
			throw new RuntimeException(t);
		}
		finally
		{
			// The script stream is closed whether or not preparation succeeded, and a failure
			// while closing is ignored so it cannot replace the outcome of the prepare call.
			if(inStream != null)
			{
				try					
				{
					inStream.close();
				}
				catch (Throwable err)
				{
					
				}
			}
		}
		
		// Binding must follow preparation because it writes into m_preparedExpression; a port
		// without a ready edge skips the step the same way an empty port does.
		if (!setParameters())
		{
			this.turnOffAllOutputEdges();
			return false;
		}
		return true;
	}
	
	public void process()
		throws Exception
	{
		//XQuery process
		XQSequence xqSequence = m_preparedExpression.executeQuery();
		// The executed result goes into the wrapper as is, and each output edge receives that same
		// wrapper.
		DataWrapper wrappedSequence = new DDXQSequenceWrapper(xqSequence, getEnvironment(), getContentType());
		this.sendOutputToEdges(wrappedSequence);
	}
	
	/**
	 * The default text is evaluated as an XQuery expression, so "42" becomes a one-item integer
	 * sequence; m_XQConnection is used, so this only works once init has obtained it.
	 */
	protected DataWrapper convertDefault(String xquery, ContentType contentType)//Hook
	{
		try
		{
			XQSequence sequence = m_XQConnection.createExpression().executeQuery(xquery);
			return new DDXQSequenceWrapper(sequence, getEnvironment(), contentType);
		}
		catch (Exception e)
		{
			throw new RuntimeException(getName() + ": Unable to compile default value." + xquery, e);
		}
	}
	
	/**
	 * Ports are visited in the map's key order, and the loop stops at the first one without a
	 * ready edge, leaving earlier ports already bound; any binding exception, including unchecked
	 * ones, is rethrown as a PipelineException naming the parameter.
	 */
	private boolean setParameters()
		throws PipelineException 
	{			
		Iterator<String> iter = m_inputPortMap.keySet().iterator();
		while (iter.hasNext())
		{
			String parmName = iter.next();			
			Edge edge = getReadyInputEdge(parmName);
			if (edge == null)
			{
				this.traceSkipping("there is no input for parameter " + parmName);
				return false;
			}
			try
			{
				bindOneParameter(parmName, edge);
			}
			catch (Exception e)
			{
				throw PipelineException.createPipelineException(e, getName() + ": Unable to set parameter: " + parmName);
			}
		}
		return true;
	}

	/**
	 * The sink data type picks the binding: an occurrence indicator with sequence data binds the
	 * whole sequence, document and node types bind a DOM Document, the string type binds text, and
	 * the atomic type binds the result of evaluating the text as XQuery.
	 */
	protected void bindOneParameter(String parmName, Edge edge) throws Exception
	{
		getManager().traceInputEdge(edge);
		DataType dataType = edge.getSinkDataType();
		DataWrapper wrapper = edge.getData();
		QName qName = new QName(parmName);
		if (dataType.hasOccurrenceIndicator() && (wrapper instanceof DDXQSequenceWrapper))
		{
			XQSequence sequence = (XQSequence)wrapper.getObject();
			m_preparedExpression.bindSequence(qName, sequence);
			// The sequence is closed straight after binding, so the incoming wrapper's sequence
			// cannot be read again.
			sequence.close();
		}
		else if ((dataType.getType() == DataType.TYPE_DOCUMENT) || (dataType.getType() == DataType.TYPE_NODE))
		{
			// A DOM wrapper is used directly, and any other wrapper that reports it can become DOM
			// is converted first; the cast requires the DOM object to be a Document.
			if ( (wrapper instanceof DataWrapper.DOMWrapper) || (wrapper.canConvertTo(DataWrapper.DATA_DOM)) )
			{
				if (!(wrapper instanceof DataWrapper.DOMWrapper))
				{
					wrapper = wrapper.convertTo(DataWrapper.DATA_DOM);
				}
				m_preparedExpression.bindNode(qName, (Document)wrapper.getObject());
				return;
			}
			else
			{
				try
				{
					// Even when canConvertTo says no, conversion is still attempted so that the
					// converter's own error surfaces with the parameter name attached.
					wrapper = wrapper.convertTo(DataWrapper.DATA_DOM);
					m_preparedExpression.bindNode(qName, (Document)wrapper.getObject());
				}
				catch (PipelineException pe)
				{
					// prefixMessage keeps the original PipelineException and its type while adding
					// the parameter context.
					pe.prefixMessage(getName() + "Unable to convert value for parameter " + parmName + " to a DOM");
					throw pe;
				}
				catch (Exception e)
				{
					throw new PipelineException(getName() + "Unable to convert value for parameter " + parmName + " to a DOM", e);
				}
			}
		}
		else if (dataType.getType() == DataType.TYPE_STRING)
		{
			// Sequence data is bound as a sequence and then closed, plain text is bound as a
			// string, and any other wrapper must convert to text or the binding fails.
			if (wrapper instanceof DDXQSequenceWrapper)
			{
				XQSequence sequence = (XQSequence)wrapper.getObject();
				m_preparedExpression.bindSequence(qName, sequence);
				sequence.close();
			}
			else if (wrapper instanceof DataWrapper.TextWrapper)
				m_preparedExpression.bindString(qName, (String)wrapper.getObject());
			else
			{
				if (wrapper.canConvertTo(DataWrapper.DATA_TEXT))
				{
					String stringData = (String)wrapper.convertTo(DataWrapper.DATA_TEXT).getObject();
					m_preparedExpression.bindString(qName, stringData);
					return;
				}
				else
				{
					throw new PipelineException("Unable to convert " + wrapper.getClass().getName() + " to a String");
				}
			}
		}
		else if (dataType.getType() == DataType.TYPE_ATOMIC)
		{			
			// sequence is closed in the finally block on every path, including the early return
			// and thrown exceptions, and a failure while closing is ignored.
			XQSequence sequence = null;
			try {
				if (wrapper instanceof DDXQSequenceWrapper)
				{
					sequence = (XQSequence)wrapper.getObject();
					m_preparedExpression.bindSequence(qName, sequence);
				}
				else if (wrapper instanceof DataWrapper.TextWrapper)
				{
					// The text is evaluated as an XQuery expression rather than bound literally,
					// so "3.5" binds a decimal and "'abc'" binds a string.
					sequence = evalDDXQParameter(parmName, (String)wrapper.getObject());
					m_preparedExpression.bindSequence(qName, sequence);
				}
				else
				{//We have been given an instance of some type that is not a string
					if (wrapper.canConvertTo(DataWrapper.DATA_TEXT))
					{
						// Non-text data is first converted to text, then passed through the data
						// type's getXQueryDataConstructor, and the resulting expression is
						// evaluated.
						String stringData = dataType.getXQueryDataConstructor((String)wrapper.convertTo(DataWrapper.DATA_TEXT).getObject());
						sequence = evalDDXQParameter(parmName, stringData);
						m_preparedExpression.bindSequence(qName, sequence);
						return;
					}
					else
					{
						throw new PipelineException("Unable to convert " + wrapper.getClass().getName() + " to a String");
					}
				}
			}
			finally
			{
				if(sequence != null)
				{
					try{
						sequence.close();
					}catch (Exception t){}
				}
			}
		}
		else
		{
			// This is unchecked, but setParameters catches Exception, so it reaches the caller as
			// a PipelineException.
			throw new RuntimeException(getName() + ": Unrecognized datatype for parameter " + parmName);
		}
	}
	
	/**
	 * Compiles and runs parmString as a standalone expression; on failure the text is printed
	 * through the manager before the exception is rethrown.
	 */
	protected XQSequence evalDDXQParameter(String parmName, String parmString)
		throws PipelineException
	{
		try 
		{
			return m_XQConnection.createExpression().executeQuery(parmString);
		} 
		catch (XQException t)
		{
			getManager().println(getName() + " parameter " + parmName + ": Unable to evaluate value: " + parmString);
			throw PipelineException.createPipelineException(t);
		}
	}
	
	/**
	 * Reads the expression from the stream without closing it, so the caller still owns the
	 * stream.
	 */
	protected XQSequence evalDDXQParameter(String parmName, InputStream is)
	throws PipelineException
	{
		try 
		{
			return m_XQConnection.createExpression().executeQuery(new InputStreamReader(is));
		} 
		catch (XQException t)
		{
			getManager().println(getName() + " parameter " + parmName + ": Unable to evaluate the input value.");
			throw PipelineException.createPipelineException(t);
		}
	}
		
	public void setXQueryCollections(DDXQCollectionSet collectionSet)
	{
		m_DDXQCollectionSet = collectionSet;
	}
	
	public void close()
	{
		// The prepared expression is null when init returned before preparation; close errors are
		// ignored so super.close always runs.
		if (m_preparedExpression != null)
		{
			try{
				m_preparedExpression.close();
			}catch (Exception t){}
		}
		super.close();
	}	
	
	private static final LinkedList s_InputChoices;
	private static final List s_DocumentChoices;
	private static final List s_TextChoices;
	private static final List s_OutputChoices;
	
	static {
		// These static lists are shared by every instance, and the Arrays.asList ones are
		// fixed-size lists handed straight to callers.
		s_InputChoices = new LinkedList();
		s_InputChoices.addLast(DataWrapper.DATA_DDXQ_SEQUENCE);		
		s_InputChoices.addLast(DataWrapper.DATA_DOM);
		
		s_DocumentChoices = Arrays.asList(new Integer[] {
				DataWrapper.DATA_DOM,
				DataWrapper.DATA_DDXQ_SEQUENCE,
				DataWrapper.DATA_INPUT_STREAM,
				DataWrapper.DATA_FILE,                
				DataWrapper.DATA_URL,
				DataWrapper.DATA_TEXT
		});
		
		s_TextChoices = Arrays.asList(new Integer[] {
				DataWrapper.DATA_INPUT_STREAM,
				DataWrapper.DATA_FILE,                
				DataWrapper.DATA_URL,
				DataWrapper.DATA_TEXT,
				DataWrapper.DATA_DOM,
				DataWrapper.DATA_DDXQ_SEQUENCE
		});
		
	  	s_OutputChoices = Arrays.asList(new Integer[] {
	  			DataWrapper.DATA_DDXQ_SEQUENCE
			});

	}
	
	/**
	 * Document and node parameters get s_DocumentChoices, atomic and string parameters get
	 * s_TextChoices, and any other type throws.
	 */
	public List getInputChoices(String parmName, DataType dataType)
	{
		if (dataType.getType() == DataType.TYPE_DOCUMENT || dataType.getType() == DataType.TYPE_NODE)
			return s_DocumentChoices;
		else if (dataType.getType() == DataType.TYPE_ATOMIC || dataType.getType() == DataType.TYPE_STRING)
			return s_TextChoices;
		else
			throw new RuntimeException(getName() + " getInputChoices, unrecognized type: " + dataType.getTypeString());
	}
	
	public List getOutputChoices()
	{
		return s_OutputChoices;
	}

}
