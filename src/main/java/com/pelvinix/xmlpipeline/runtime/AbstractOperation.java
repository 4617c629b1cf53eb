/*
 * Runs a pipeline operation once and hands the data it produces to its output edges. Input edges
 * are kept either in an un-ported list or in a port map keyed by port name, and output edges are
 * kept the same way. Only subclasses create the two port maps. go() runs the subclass's init()
 * once and then process(). A subclass usually calls initOutput to pick a javax.xml.transform
 * Result that suits what the output edges accept, writes into m_result, and then calls
 * distributeOutput, whose OutputDistributor wraps that result and sets it on the edges.
 * sendOutputToEdges instead pushes a finished DataWrapper to the edges, trying direct handoff, SAX
 * streaming, output streams and then conversions. close deletes any temporary file made along the
 * way.
 */
package com.pelvinix.xmlpipeline.runtime;

import com.pelvinix.converter.InputStreamResult;
import com.pelvinix.url.StUrl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.tinytree.TinyBuilder;

import org.xml.sax.ContentHandler;

/**
 * Subclasses supply init() and process(); the defaults here accept input streams, produce output
 * streams and do not produce SAX.
 */
public abstract class AbstractOperation implements Operation
{
  /**
   * Set by getRequiredDefaultInput to the one ready un-ported input edge, or null when none is
   * ready.
   */
  protected Edge m_inputEdge;

  /** List of Edge objects which are outputs of this Operation */
  protected List m_outputEdgeList = new LinkedList();

  /** List of Edge objects which are inputs to this Operation */
  protected List m_inputEdgeList;

  /**
   * Maps an output port name to a List of Edge; null unless a subclass creates it, and the ported
   * output methods throw a RuntimeException while it is null.
   */
  protected Map m_outputPortMap;
  /**
   * Maps an input port name to a List of Edge; null unless a subclass creates it, in which case
   * getInputPortMap throws.
   */
  protected Map m_inputPortMap;

  protected String m_name;

  protected Environment m_env;

  /**
   * Cache for conditionalInit: once m_initDone is true, m_initResult holds the answer and init()
   * is not run again.
   */
  protected boolean m_initDone = false;
  protected boolean m_initResult;

  /**
   * Stream behind m_result when output is written as bytes; initOutput and useTempFile set it, and
   * the distributors close it and set it to null.
   */
  protected OutputStream m_outputStream;

  /**
  *  The Result the subclass writes its output to; set up by {@link #initOutput}.
  */
  protected Result m_result;

  /**
  * See {@link #setOutputDistributor}
  */
  private OutputDistributor m_outputDistributor;

  /**
   * Set once go() has been called; an operation may only run once.
   */
  private boolean m_goCalled = false;


  /**
   * Each subclass should pass along it's Environment to this constructor.
  *
  * @param name the name of this operation.
   */
  protected AbstractOperation( String name, Environment env )
  {
    m_name = name;
    setEnvironment( env );
  }

  protected int[] m_defaultOutputChoices;


  /**
   * Runs init() once and, if it succeeds, process().
   * May be called only once.
   */
  public void go() throws Exception
  {
    // The flag is set before init(), so a run that was skipped or that failed still counts as the
    // one allowed run.
    if (m_goCalled) {
      throw new PipelineException(getName()+ ": " +
          "A PipelineOperation is not reusable.  You may not call go() more than once.");
    }
    m_goCalled = true;

    // A false init() result ends the run quietly: no trace lines are printed and process() is not
    // called.
    if ( !conditionalInit() )
    {
      return;
    }

    // If process() throws, the Finished line is not printed and the exception propagates to the
    // caller.
    getManager().println( "Processing:               " + getName() );

    process();

    getManager().println( "Finished:                 " + getName() );

  }


  /**
   * trace the creation of content handler on a pipeline operation.
   */
  protected void traceContentHandler()
  {
      getManager().println("Preparing ContentHandler: " + getName() );
  }

  /**
   * trace that this pipeline operation is being skipped.
   */
  protected void traceSkipping( String msg )
  {
    getManager().println("Skipping:                 " + getName() +
            ": " + msg );
  }

  /**
   * Runs init() at most once. m_initDone is set and m_initResult reset to false before the call,
   * so if init() throws, every later call returns false without retrying. A PipelineException
   * passes through unchanged; any other exception is wrapped with the operation name.
   */
  protected boolean conditionalInit() throws PipelineException
  {
    if ( ! m_initDone )
    {
      m_initDone = true;
      m_initResult = false;
      try
      {
        m_initResult = init();
      }
      catch (PipelineException ex)
      {
        throw ex;
      }
      catch ( Exception ex )
      {
        throw new PipelineException( getName() +
          ": exception during init()", ex );
      }
    }
    return m_initResult;
  }


  /**
   * Called once before {@link #process}.
   * Returning false skips processing of this operation.
   */
  public abstract boolean init() throws Exception;

  public abstract void process() throws Exception;


  public String getName()
  {
    return m_name;
  }

  /**
   * Throws an unchecked exception naming the method, the runtime class and the operation; the
   * default abort and bindOutput methods rely on it.
   */
  protected void throwUnimplemented( String methodName )
  {
    throw new RuntimeException("The method " + methodName + " is not implemented for " +
        getClass() + "(" + getName() + ")" );
  }

  /**
   * Null means the chosen Result needs no step after writing, as with SAX output that goes
   * straight to the edges' handlers.
   */
  protected OutputDistributor getOutputDistributor()
  {
    return m_outputDistributor;
  }

  /**
  * Sets the object which will distribute the result of the
  * processing to the outgoing Edges.
  * Passing null turns off this feature.
  */
  protected void setOutputDistributor(OutputDistributor distributor)
  {
    m_outputDistributor = distributor;
  }

  /**
  * @return a SAX ContentHandler for the input; null by default.
  */
  public ContentHandler getContentHandler() throws PipelineException
  {
    return null;
  }

  /**
  * @param portName the name of the input port.
  * @return a SAX ContentHandler for the input port; null by default.
  */
  public ContentHandler getContentHandler( String portName )
    throws PipelineException
  {
    return null;
  }

  /** Not supported by default. */
  public void abort()
  {
    throwUnimplemented( "abort()" );
  }

  public Environment getEnvironment()
  {
    return m_env;
  }

  public void setEnvironment( Environment env )
  {
    m_env = env;
  }

  /**
   * Used by initOutput to resolve a CopyToUrl edge's relative URL.
   */
  public String getBaseURI()
  {
    return getEnvironment().getBaseURI();
  }

  public RuntimeManager getManager()
  {
    return getEnvironment().getManager();
  }

  public void addOutputEdge( Edge edge )
  {
    // A null edge is still appended to the list; only a non-null edge is given this operation as
    // its source.
    m_outputEdgeList.add( edge );
    if ( edge != null )
    {
      edge.setSourceOperation( this );
    }
  }

  /**
  * @param portName the name of the output port on this operation.
   */
  public void addOutputEdge( String portName, Edge edge )
  {
    // The per-port list is created on first use, so a call with a null edge only registers the
    // port with an empty list.
    if ( m_outputPortMap == null )
    {
      throw new RuntimeException( "addOutputEdge(String, Edge) called for " +
      getClass() + " which did not create m_outputPortMap" );
    }

    List edgeList = (List)m_outputPortMap.get( portName );
    if ( edgeList == null )
    {
      edgeList = new LinkedList();
      m_outputPortMap.put( portName, edgeList );
    }

    if ( edge != null ) {
      edgeList.add( edge );
      edge.setSourceOperation( this );
    }
  }

  public void setOutputUrl( String urlString,
                            DataType sourceDataType )
    throws PipelineException
  {
    // The URL is wrapped in a CopyToUrl edge on the un-ported outputs, typed by sourceDataType.
    addOutputEdge( new CopyToUrl( urlString, getEnvironment(), sourceDataType ) );
  }

  public void setOutputUrl( String portName, String urlString,
                            DataType sourceDataType )
    throws PipelineException
  {
    // This check matches the one in addOutputEdge(String, Edge), but its message names this
    // method.
    if ( m_outputPortMap == null )
    {
      throw new RuntimeException( "setOutputUrl(String, String, DataType) called for " +
      getClass() + " which did not create m_outputPortMap" );
    }

    addOutputEdge( portName,
                   new CopyToUrl( urlString, getEnvironment(), sourceDataType ) );
  }

  protected List getInputEdgeList()
  {
    // Created lazily, so subclasses with only ported inputs never allocate it.
    if (m_inputEdgeList==null) {
      m_inputEdgeList = new LinkedList();
    }
    return m_inputEdgeList;
  }

  public void addInputEdge( Edge edge )
  {
    getInputEdgeList().add( edge );
    if ( edge != null )
    {
      // A null sink port name marks the edge as an un-ported input.
      edge.setSinkOperation( this, /*sinkPortName*/ null );
    }
  }

  protected Map getInputPortMap()
  {
    if ( m_inputPortMap == null )
    {
      throw new RuntimeException( "getInputPortMap() called for " +
      getClass() + " which did not initialize m_inputPortMap" );
    }
    return m_inputPortMap;
  }

  public void addInputEdge( String portName, Edge edge )
  {
    // getEdgeListFromPortMap creates the port's list on demand, and it throws if no input port map
    // exists.
    getEdgeListFromPortMap( portName ).add( edge );

    if ( edge != null )
    {
      edge.setSinkOperation( this, portName );
    }
  }

  protected Edge getReadyInputEdge( String portName )
  {
    return getReadyInputEdge( getEdgeListFromPortMap( portName ) );
  }


  protected Edge getReadyInputEdge()
  {
    // Returns null without creating the list, so an operation that never received an un-ported
    // input just reports no data.
    if (m_inputEdgeList == null) {
      return null;
    }
    return getReadyInputEdge( m_inputEdgeList );
  }

  /**
   * Returns the single edge with data ready, or null;
   * throws if more than one edge has data.
   */
  protected Edge getReadyInputEdge( List edgeList )
  {

    // At most one edge may be ready. For example, with edges A (not ready), B (ready) and C (not
    // ready), B is returned; if C were also ready, a RuntimeException is thrown. Null entries are
    // skipped.
    Iterator iter = edgeList.iterator();
    Edge ready = null;
    while (iter.hasNext())
    {
      Edge edge = (Edge) iter.next();

      if (edge != null &&
          edge.isReady()) {
        if (ready!=null) {
          throw new RuntimeException(getName() +" more than one " +
                 "input edge contains data.");
        }
        ready = edge;
      }
    }
    return ready;
  }

  protected List getEdgeListFromPortMap( String portName )
  {
    // Asking for an unknown port adds an empty list for it, so a ready-edge lookup on that port
    // returns null rather than failing.
    List edgeList = (List)getInputPortMap().get( portName );
    if ( edgeList == null )
    {
      edgeList = new LinkedList();
      getInputPortMap().put( portName, edgeList );
    }
    return edgeList;
  }


  protected boolean getRequiredDefaultInput() {
    // Intended for init() of an operation with one un-ported input. The result is kept in
    // m_inputEdge for process().
    m_inputEdge = getReadyInputEdge();

    getManager().traceInputEdge( m_inputEdge );

    // With no data, all outputs are turned off as well, so downstream edges see that nothing will
    // arrive. The false return lets init() skip processing.
    if (m_inputEdge == null) {
      traceSkipping( "Input is not available.");
      // no data on default edge, turn off outputs
      turnOffAllOutputEdges();
      return false;
    }

    return true;
  }

  public void setInputUrl( String inputUrl, DataType dataType )
  {
    // The URL becomes a DefaultInput.Url edge on the un-ported input.
    addInputEdge( new DefaultInput.Url( inputUrl, getEnvironment(), dataType ) );
  }

  public void setInputUrl( String portName, String inputUrl, DataType dataType )
  {
    addInputEdge(
      portName,
      new DefaultInput.Url( inputUrl, getEnvironment(), dataType )
    );
  }

  public void setInputLiteral( String value, DataType dataType )
  {
    Edge edge;

    // A string-typed literal always becomes plain text. Any other type becomes an XQuery
    // expression evaluated by this operation only when it is an XQueryOperation; otherwise it is
    // also plain text.
    if ( dataType.getType() == DataType.TYPE_STRING )
    {
      edge = new DefaultInput.TextValue( value, getEnvironment(), dataType );
    }
    else if ( this instanceof XQueryOperation )
    {
      edge = new DefaultInput.XQuery( value, (XQueryOperation)this, dataType );
    }
    else
    {
      edge = new DefaultInput.TextValue( value, getEnvironment(), dataType );
    }
    addInputEdge( edge );
  }

  public void setInputLiteral( String portName, String value, DataType dataType )
  {
    Edge edge;

    // Uses the same selection rules as the un-ported version, but the edge is attached to the
    // named input port.
    if ( dataType.getType() == DataType.TYPE_STRING )
    {
      edge = new DefaultInput.TextValue( value, getEnvironment(), dataType );
    }
    else if ( this instanceof XQueryOperation )
    {
      edge = new DefaultInput.XQuery( value, (XQueryOperation)this, dataType );
    }
    else
    {
      edge = new DefaultInput.TextValue( value, getEnvironment(), dataType );
    }

    addInputEdge( portName, edge );
  }

  /**
  * Not supported by default.
  */
  public void bindOutput( Object receiverObject )
  {
    throwUnimplemented( "bindOutput(Object obj)" );
  }

  /**
  * Not supported by default.
  */
  public void bindOutput( String portName, Object receiverObject )
  {
    throwUnimplemented( "bindOutput(String portName, Object obj)" );
  }


  /**
  * Delete the temporary file, if any.
  */
  public void close()
  {
    // m_tmpFile may come from useTempFile or from a conversion in sendOutputToEdges. Clearing it
    // makes a second close do nothing.
    if ( m_tmpFile != null )
    {
      m_tmpFile.delete();
      m_tmpFile = null;
    }
  }

  public void turnOffAllOutputEdges()
  {
    // Covers the un-ported list and every port's list.
    turnOffOutputEdges( m_outputEdgeList );
    if ( m_outputPortMap != null )
    {
      Iterator iter = m_outputPortMap.values().iterator();
      while ( iter.hasNext() )
      {
        turnOffOutputEdges( (List)iter.next() );
      }
    }
  }

  /**
  * Turn off all edges in an output edge list.
  */
  public void turnOffOutputEdges( List edgeCollection )
  {
    if ( edgeCollection != null )
    {
      Iterator iter = edgeCollection.iterator();
      while ( iter.hasNext() )
      {
        Edge edge = (Edge)iter.next();
        edge.turnOff();
      }
    }
  }

  /**
  * Sets the data object to all outgoing Edges, ported and un-ported.
  */
  public void setAllOutputEdgesObject( DataWrapper obj )
    throws PipelineException
  {
    // The same DataWrapper instance is set on every edge, un-ported and ported.
    setOutputEdgesObject( obj, m_outputEdgeList );
    if ( m_outputPortMap != null )
    {
      Iterator iter = m_outputPortMap.values().iterator();
      while ( iter.hasNext() )
      {
        setOutputEdgesObject( obj, (List)iter.next() );
      }
    }
  }

  /**
  * Sets the data object to each Edge in the list.
  */
  public void setOutputEdgesObject( DataWrapper obj, List edgeList )
    throws PipelineException
  {
    if ( edgeList != null )
    {
      Iterator iter = edgeList.iterator();
      while ( iter.hasNext() )
      {
        Edge edge = (Edge)iter.next();
        edge.setData( obj );
      }
    }
  }

  public boolean hasContentHandler( String portName )
  {
    // With this default, canAcceptSAX returns false for every port.
    return false;
  }

  /**
  * @param portName the name of the input port on this operation,
  *   or null for the un-ported input.
   */
  public boolean canAcceptSAX( String portName )
    throws PipelineException
  {
    // SAX can be streamed into this operation only when exactly one input edge, across the
    // un-ported list and all port lists, is still pending (not ready and not turned off). For a
    // null port, any ready un-ported edge means the input already arrived, so the answer is false.
    // Example: ports "a" with a ready edge and "b" with a pending edge; asking for "b" counts one
    // pending edge and returns true, while asking for "a" throws because "a" already has data.
    if ( ! hasContentHandler( portName ) )
    {
      return false;
    }

    int numPending = 0;

    if ( m_inputEdgeList != null && !m_inputEdgeList.isEmpty() )
    {
      for (Iterator iter = m_inputEdgeList.iterator(); iter.hasNext();) {
        Edge edge = (Edge) iter.next();
        if ( portName == null && edge.isReady() )
        {
          return false;
        }

        if (!edge.isReady() && !edge.isAlreadyOff())
        {
          numPending++;
        }
        // Stops as soon as a second pending edge is found; the result cannot change after that.
        if (numPending > 1)
        {
          return false;
        }
      }
    }

    if ( m_inputPortMap != null )
    {
      for (Iterator portIter = m_inputPortMap.keySet().iterator(); portIter.hasNext();) {
        String thisPortName = (String)portIter.next();
        List edgeList = (List)m_inputPortMap.get( thisPortName );
        if ( edgeList == null ) continue;
        Iterator iter = edgeList.iterator();

        while (iter.hasNext())
        {
          Edge edge = (Edge) iter.next();
          if (edge == null) {
            continue;
          }

          if ( portName != null )
          {
            if ( portName.equals( thisPortName ) )
            {
              if ( edge.isReady() )
              {
                throw new PipelineException( getName() +
                                             ": Two edges for input " + portName + " have data ready." );
              }
            }
          }

          if (!edge.isReady() && !edge.isAlreadyOff())
          {
            numPending++;
          }

          if (numPending > 1)
          {
            return false;
          }
        }
      }
    }

    // Zero pending edges raises a RuntimeException rather than returning false.
    if (numPending == 1)
    {
      return true;
    }

    throw new RuntimeException( getName()+": canAcceptSAX found numPending=="
                                + numPending
                                );
  }

  protected void sendOutputToEdges( DataWrapper dataObj )
    throws Exception
  {
    // Sends to the un-ported output edges only; ported lists must be passed to the two-argument
    // form.
    sendOutputToEdges( dataObj, m_outputEdgeList );
  }

  /**
   * Delivers an already produced DataWrapper to each edge in the list. It tries a one-edge fast
   * path first, then SAX streaming to all edges together, then per-edge handling that caches
   * conversions in resultList.
   */
  protected void sendOutputToEdges( DataWrapper dataObj, List edgeCollection )
    throws Exception
  {
    if ( edgeCollection == null || edgeCollection.size() == 0 )
    {
      return;
    }

    // One-edge fast path. The sink choices are walked in preference order; if none of them fits,
    // control falls through to the general code below with the same one-element list.
    if ( edgeCollection.size() == 1 )
    {
      Edge edge = (Edge)edgeCollection.get( 0 );
      // A stop is acted on but does not end delivery; a warning does end it.
      if ( edge.isStop() )
      {
        edge.doStop();
      }
      if ( edge.isWarning() )
      {
        edge.doWarning();
        return;
      }

      List choices = edge.getSinkChoices();

      // An exact type match hands over the wrapper itself and marks the edge ready.
      if ( choices.contains( dataObj.getType() ) )
      {
        edge.setData( dataObj );
        edge.setReady();
        return;
      }

      for (Iterator choiceIter = choices.iterator(); choiceIter.hasNext();) {
        Integer choice = (Integer) choiceIter.next();

        String choiceName = DataWrapper.getDataName(choice);
        if ( choice == DataWrapper.DATA_SAX )
        {
          ContentHandler handler;
          // SAX is used only if the wrapper converts to it and the edge supplies a handler;
          // otherwise the next choice is tried.
          if ( dataObj.canConvertTo( choice ) &&
            ( handler = edge.getContentHandler() ) != null )
          {
            dataObj.writeSAX( handler );
            return;
          }
        }
        else if ( choice == DataWrapper.DATA_OUTPUT_STREAM )
        {
          OutputStream os;
          // The stream is closed in the finally block even if the write throws, and errors from
          // close are ignored.
          if ( ( os = edge.getOutputStream() ) != null )
          {
            try
            {
              dataObj.writeOutputStream( os, edge.getSystemId() );
            }
            finally
            {
              if ( os != null )
              {
                try {
                  os.close();
                }
                catch ( IOException ex )
                {}
              }
            }
            return;
          }
        }
        else if ( dataObj.canConvertTo( choice ) )
        {
          // Any other convertible choice is converted once and set as the edge's data.
          edge.setData( dataObj.convertTo( choice ) );
          edge.setReady();
          return;
        }
      } // end of choice choiceIter

    } // end if ( edgeCollection.size() == 1 )


    // All-SAX path. Edges are counted from the start while each one's first sink choice is SAX and
    // it can accept SAX; the break means saxCount equals the list size only if every edge
    // qualifies. Example: with three edges where the second prefers TEXT, the count stops at 1 and
    // this path is skipped.
    if ( dataObj.canConvertTo( DataWrapper.DATA_SAX ) )
    {
      int saxCount = 0;

      Iterator edgeIter = edgeCollection.iterator();
      while ( edgeIter.hasNext() )
      {
        Edge edge = (Edge)edgeIter.next();

        if ( ( (Integer)edge.getSinkChoices().get( 0 ) ) == DataWrapper.DATA_SAX &&
             edge.canAcceptSAX() )
        {
          saxCount++;
        }
        else
        {
          break;
        }
      }

      if ( saxCount == edgeCollection.size() )
      {
        edgeIter = edgeCollection.iterator();

        // A single edge gets the events directly; several edges share one parse through a
        // SAXSplitter registered with each handler.
        if ( saxCount == 1 )
        {
          Edge edge = (Edge)edgeIter.next();
          ContentHandler handler = edge.getContentHandler();
          if ( handler == null )
          {
            throw new RuntimeException( "canAcceptSAX returned true, " +
                                        "getContentHandler returned null." + edge );
          }
          dataObj.writeSAX( handler );
        }
        else
        {
          getManager().traceConversions( dataObj, "SAXSplitter" );

          SAXSplitter splitter = new SAXSplitter( saxCount );

          while ( edgeIter.hasNext() )
          {
            Edge edge = (Edge)edgeIter.next();
            ContentHandler handler = edge.getContentHandler();
            if ( handler == null )
            {
              throw new RuntimeException( "canAcceptSAX returned true, " +
                                          "getContentHandler returned null." + edge );
            }

            splitter.register( handler );
          }

          dataObj.writeSAX( splitter );

        } //end if
        return;
      } //end if (saxCount == edgeCollection.size())
    } //end if (dataObj.canConvertTo(DATA_SAX))

    // no appropriate output streams or handlers
    // get a list of things we can distribute
    LinkedList resultList = new LinkedList();
    // resultList starts with the original wrapper and grows with each reusable conversion, so
    // later edges that want the same type take an earlier result instead of converting again.
    resultList.addLast( dataObj );

    Iterator edgeIter = edgeCollection.iterator();

    // For each edge, a first pass tries SAX, output streams and results already of the wanted
    // type, in the edge's preference order; a second pass tries conversions.
    nextEdge:
    while ( edgeIter.hasNext() )
    {
      Edge edge = (Edge)edgeIter.next();
      if ( edge.isStop() )
      {
        edge.doStop();
      }
      if ( edge.isWarning() )
      {
        edge.doWarning();
        continue;
      }
      List choices = edge.getSinkChoices();


      Iterator choiceIter = choices.iterator();
      while ( choiceIter.hasNext() )
      {
        Integer choice = (Integer)choiceIter.next();

        String choiceName = DataWrapper.getDataName(choice);
        if ( choice == DataWrapper.DATA_SAX && dataObj.canConvertTo( choice ) )
        {
          ContentHandler handler = edge.getContentHandler();
          if (handler==null) {
            continue;
          }
          // With several edges and a wrapper that cannot be reused, a copy is written so the
          // original stays available for the remaining edges.
          if ( edgeCollection.size() > 1 &&
               ! dataObj.canReuse() )
          {
            dataObj.getCopy().writeSAX( handler );
          }
          else
          {
            dataObj.writeSAX( handler );
          }
          // go to the next edge
          continue nextEdge;
        }
        else if ( choice == DataWrapper.DATA_OUTPUT_STREAM )
        {
          OutputStream os = null;
          try
          {
            // When the edge supplies no stream, the next choice is tried. The finally block still
            // closes a stream after continue nextEdge.
            if ( ( os = edge.getOutputStream() ) != null )
            {
              if ( edgeCollection.size() > 1 &&
                   ! dataObj.canReuse() )
              {
                dataObj.getCopy().writeOutputStream( os, edge.getSystemId() );
              }
              else
              {
                dataObj.writeOutputStream( os, edge.getSystemId() );
              }
              // go to the next edge
              continue nextEdge;
            }
          }
          finally
          {
            if ( os != null )
            {
              try {
                os.close();
              }
              catch ( IOException ex )
              {}
            }
          }
        }
        else
        {
          // No conversion happens here; only an exact type match from results already held is
          // accepted.
          Iterator resultIter = resultList.iterator();
          while ( resultIter.hasNext() )
          {
            DataWrapper result = (DataWrapper)resultIter.next();
            // if a result is already the correct type,
            // just put it onto this edge.
            if ( result.isType( choice ) )
            {
              if ( result.canReuse() )
              {
                edge.setData( result );
              }
              else
              {
                edge.setData( result.getCopy() );
              }
              result.setUsed();
              continue nextEdge;
            }
          }
        }
      }

      // The second pass skips SAX, which the first pass already handled. Example: two edges both
      // wanting TEXT; the first converts the original to text and adds it to resultList, and the
      // second then matches it by type in its first pass.
      choiceIter = choices.iterator();
      while ( choiceIter.hasNext() )
      {
        Integer choice = (Integer)choiceIter.next();
        if ( choice == DataWrapper.DATA_SAX )
        {
          continue;
        }

        String choiceName = DataWrapper.getDataName(choice);

        Iterator resultIter = resultList.iterator();
        while ( resultIter.hasNext() )
        {
          DataWrapper result = (DataWrapper)resultIter.next();
          // if a result is already the correct type,
          // just put it onto this edge.
          if ( result.isType( choice ) )
          {
            if ( result.canReuse() )
            {
              edge.setData( result );
            }
            else
            {
              edge.setData( result.getCopy() );
            }
            result.setUsed();
            continue nextEdge;
          }
        }
        resultIter = resultList.iterator();
        while ( resultIter.hasNext() )
        {
          DataWrapper result = (DataWrapper)resultIter.next();
          // next check to see if a result can be transformed
          // to the correct type
          if ( result.canConvertTo( choice ) )
          {
            DataWrapper newResult;
            // reuse the result instead of copying it when possible
            if ( result.canReuse() )
            {
              newResult = result.convertTo( choice );
            }
            else
            {
              newResult = result.getCopy().convertTo( choice );
            }
            // keep track of the temporary file
            if ( newResult.hasTempFile() )
            {
              // Remembered so close deletes the file; a later conversion with a temporary file
              // replaces this reference.
              m_tmpFile = newResult.getTempFile();
            }
            newResult.setUsed();
            edge.setData( newResult );

            // add this result to the list of results
            if ( newResult.canCopy() || newResult.canReuse() )
            {
              resultList.addLast( newResult );
            }
            // go to the next edge
            continue nextEdge;
          }
        }
      }

      // No choice worked for this edge; the report throws, which stops delivery to the remaining
      // edges.
      reportConvertFailure( resultList, choices, edge );

    } // end nextEdge while loop
  } // end sendOutputToEdges

  /**
   * Clears the data on stop edges. If any edge has a warning, returns a new list without those
   * edges, whose data is also cleared; otherwise the same list object is returned.
   */
  protected List doStopAndWarning( List edgeCollection )
    throws PipelineException
  {
    Edge edge;
    Iterator iter = edgeCollection.iterator();
    boolean hasWarning = false;
    while (iter.hasNext())
    {
      edge = (Edge)iter.next();
      if (edge.isStop())
      {
        edge.setData( null );
      }
      if (edge.isWarning())
      {
        hasWarning = true;
      }
    }

    if (!hasWarning) {
      return edgeCollection;
    }

    LinkedList newList = new LinkedList();
    iter = edgeCollection.iterator();
    while (iter.hasNext())
    {
      edge = (Edge)iter.next();
      if (edge.isWarning())
      {
        edge.setData( null );
        continue;
      }
      newList.addLast( edge );
    }
    return newList;
  }

  /**
   *
   * @param resultList LinkedList of DataWrapper
   * @param choices List of targets.
   */
  protected void reportConvertFailure( List resultList, List choices,
                                       Edge edge )
  {
    // Prints the results held and the edge's target type names, then always throws.
    getManager().printError( getName() +
                             " unable to convert output to correct format for edge " +
                             edge.getName() );
    if ( resultList != null )
    {
      getManager().printError( "Available result objects:" );
      Iterator resultIter = resultList.iterator();
      while ( resultIter.hasNext() )
      {
        getManager().printError( " " + resultIter.next() );
      }
      getManager().printlnError( "" );
    }
    getManager().printError( "Available targets:" );

    Iterator choiceIter = choices.iterator();
    while ( choiceIter.hasNext() )
    {
      getManager().printError( " " +
                               DataWrapper.getDataName( (Integer)choiceIter.next() ) );
    }
    getManager().printlnError( "" );
    throw new RuntimeException( getName() +
                                " unable to convert output to correct format for edge " +
                                edge.getName() );

  } // end reportConvertFailure

  /**
   * Examines the output edges and builds the Result object (m_result)
   * used by this Operation, along with the OutputDistributor that
   * hands the result to the edges afterwards.
   *
   * @return false if there are no output edges.
   */
  protected boolean initOutput( ContentType contentType )
    throws Exception
  {
    // Chooses m_result and its distributor from the output edges. It must run before the subclass
    // writes output, and distributeOutput must run after.
    List outputChoices = getOutputChoices();

    // distributeOutput resets m_result to null, so this guard only catches two initOutput calls
    // without a distribution between them.
    if ( m_result != null )
    {
      throw new RuntimeException( "initOutput called twice" );
    }

    // No distributor is set in this case; the caller decides what a false return means.
    if ( m_outputEdgeList.isEmpty() )
    {
      // no edges to consume output
      return false;
    }

    // One edge, tried in order: SAX streaming, TinyTree and DOM (XML content, offered by both
    // sides), input stream (offered by both sides), text buffer, the edge's own stream, and
    // finally a temporary file. Example: with the default output choices and sink choices [TEXT],
    // the TinyTree, DOM and input-stream checks fail and the text buffer is used.
    if ( m_outputEdgeList.size() == 1 )
    {
      Edge edge = (Edge)m_outputEdgeList.get( 0 );
      List sinkChoices = edge.getSinkChoices();

      ContentHandler contentHandler = null;

      if ( canGenerateSAX()
           && edge.canAcceptSAX()
           && ( contentHandler = edge.getContentHandler() ) != null )
      {
        // Events go straight to the edge's handler, so nothing is left to distribute.
        m_result = new SAXResult( contentHandler );
        setOutputDistributor( null );
        return true;
      }

      if ( outputChoices.contains( DataWrapper.DATA_TINYTREE ) &&
           contentType == ContentType.XML &&
           sinkChoices.contains( DataWrapper.DATA_TINYTREE ) )
      {
        // TinyBuilder serves as the Result itself; the distributor wraps the tree it built.
        m_result = new TinyBuilder();
        setOutputDistributor( new OutputDistributor()
          {
            public void distribute() throws PipelineException
            {
              setAllOutputEdgesObject(
                new DataWrapper.TinyTreeWrapper( (TinyBuilder)m_result, getEnvironment() ) );
            }
          } );
        return true;
      }

      if ( outputChoices.contains( DataWrapper.DATA_DOM ) &&
           contentType == ContentType.XML &&
           sinkChoices.contains( DataWrapper.DATA_DOM ) )
      {
        m_result = new DOMResult();
        setOutputDistributor( new OutputDistributor()
          {
            public void distribute() throws PipelineException
            {
              setAllOutputEdgesObject(
                new DataWrapper.DOMWrapper( (DOMResult)m_result, getEnvironment() ) );
            }
          } );
        return true;
      }

      if ( outputChoices.contains( DataWrapper.DATA_INPUT_STREAM ) &&
           sinkChoices.contains( DataWrapper.DATA_INPUT_STREAM ) )
      {
        m_result = new InputStreamResult();
        setOutputDistributor( new ContentTypeOutputDistributor( contentType )
          {
            public void distribute() throws PipelineException
            {
              setAllOutputEdgesObject(
                new DataWrapper.InputStreamWrapper(
                  ( (InputStreamResult)m_result ).getInputStream(),
                  ( (InputStreamResult)m_result ).getSystemId(),
                    null, getEnvironment(), m_contentType ) );
            }
          } );
        return true;
      }

      // The text and edge-stream branches depend only on the edge's choices, not on
      // getOutputChoices.
      if ( sinkChoices.contains( DataWrapper.DATA_TEXT ) )
      {
        m_outputStream = new ByteArrayOutputStream();
        m_result = new StreamResult( m_outputStream );
        setOutputDistributor( new ContentTypeOutputDistributor( contentType )
          {
            public void distribute() throws PipelineException
            {
              // ByteArrayOutputStream.toString decodes with the platform default charset.
              String text = ( (StreamResult)m_result )
                            .getOutputStream().toString();
              setAllOutputEdgesObject(
                new DataWrapper.TextWrapper( text, getEnvironment(), m_contentType ) );
            }
          } );
        return true;
      }

      if ( sinkChoices.contains( DataWrapper.DATA_OUTPUT_STREAM ) )
      {
        // Output goes directly into the edge's stream; the distributor only closes it and sets no
        // data on the edges.
        m_outputStream = edge.getOutputStream();

        m_result = new StreamResult( m_outputStream );
        m_result.setSystemId( edge.getSystemId() );
        setOutputDistributor( new OutputDistributor()
          {
            public void distribute()
            {
              try
              {
                m_outputStream.close();
              }
              catch ( Exception ex )
              {}
              m_outputStream = null;
            }
          } );
        return true;
      }
      useTempFile( contentType );
      return true;
    }

    // code above handles single edge, code below
    // handles all multiple edge cases;
    // this method sets the Result object, but does not execute
    // setOutputEdgesObject.

    if ( canGenerateSAX() )
    {
      // With several edges, SAX is used only if every edge accepts it; counting stops at the first
      // edge that does not.
      int saxCount = 0;

      Iterator edgeIter = m_outputEdgeList.iterator();
      while ( edgeIter.hasNext() )
      {
        Edge edge = (Edge)edgeIter.next();
        if ( edge.canAcceptSAX() )
        {
          saxCount++;
        }
        else
        {
          break;
        }
      }

      if ( saxCount == m_outputEdgeList.size() )
      {
        getManager().traceConversions( getName(), "SAXSplitter" );

        SAXSplitter splitter = new SAXSplitter( saxCount );
        edgeIter = m_outputEdgeList.iterator();
        while ( edgeIter.hasNext() )
        {
          Edge edge = (Edge)edgeIter.next();
          ContentHandler handler = edge.getContentHandler();
          if ( handler == null )
          {
            throw new RuntimeException( "canAcceptSAX returned true, " +
                                        "getContentHandler returned null." + edge );
          }

          splitter.register( handler );
        }

        // One SAXSplitter feeds every edge during the write itself, so no distributor is needed.
        m_result = new SAXResult( splitter );
        setOutputDistributor( null );
        return true;
      }

    }

    // Now we know output will go to multiple edges and
    // it isn't all SAX, look for a choice of CopyToUrl
    Iterator edgeIter = m_outputEdgeList.iterator();
    // Output is written once into the first CopyToUrl edge whose URL resolves to a local file and
    // which yields a stream. Every output edge then receives a FileWrapper on that file. Non-local
    // URLs and missing streams move on to the next edge; if none works, a temporary file is used.
    while ( edgeIter.hasNext() )
    {
      Object obj = edgeIter.next();
      if ( obj instanceof CopyToUrl )
      {
        CopyToUrl edge = (CopyToUrl)obj;
        StUrl sturl = StUrl.newInstance( edge.getRelativeUrl(), getBaseURI() );
        String localPathname = sturl.getLocalFilePath();
        if ( localPathname == null )
        {
          // non-local file, not supported:
          continue;
        }
        m_outputStream = edge.getOutputStream();
        if ( m_outputStream == null )
        {
          // unable to get Output stream.
          continue;
        }

        m_result = new StreamResult( m_outputStream );
        m_result.setSystemId( edge.getSystemId() );

        m_urlFile = new File( localPathname );
        setOutputDistributor( new ContentTypeOutputDistributor( contentType )
          {
            public void distribute() throws PipelineException
            {
              if ( m_outputStream != null )
              {
                try {
                  m_outputStream.close();
                }
                catch ( Exception ex )
                {}
              }
              m_outputStream = null;
              setAllOutputEdgesObject(
                new DataWrapper.FileWrapper( m_urlFile,
                                             getEnvironment(),
                                             /*deleteOnClose*/ false, m_contentType ) );
            }
          } );
        return true;
      }
    }

    useTempFile( contentType );
    return true;
  }

  /**
   * Local file behind the CopyToUrl edge chosen by initOutput; read by that edge's distributor.
   */
  private File m_urlFile;
  /**
   * Temporary file deleted by close; set by useTempFile or by a conversion in sendOutputToEdges.
   */
  private File m_tmpFile;

  /**
  * Place output stream into a temporary file and use an
  * OutputDistributor to distribute the data.
  */
  protected void useTempFile( ContentType contentType )
    throws PipelineException, IOException
  {
    // The file is created through the runtime manager, and its canonical path becomes the Result's
    // system id.
    m_tmpFile = getManager().createTempFile( "ppAO", ".xml" );
    m_outputStream = new FileOutputStream( m_tmpFile );
    m_result = new StreamResult( m_outputStream );
    m_result.setSystemId( m_tmpFile.getCanonicalPath() );
    setOutputDistributor( new ContentTypeOutputDistributor( contentType )
      {
        // The stream is closed first so the file is complete before the FileWrapper reads it, and
        // the wrapper deletes the file when closed.
        public void distribute() throws PipelineException
        {
          if ( m_outputStream != null )
          {
            try
            {
              m_outputStream.close();
            }
            catch ( Exception t )
            {}
          }
          m_outputStream = null;
          setAllOutputEdgesObject(
            new DataWrapper.FileWrapper( m_tmpFile,
                                         getEnvironment(),
                                         /* delete on close */ true, m_contentType ) );
        }
      } );

  }

  /**
   * Call after the subclass has finished writing to m_result.
   */
  protected void distributeOutput()
    throws PipelineException
  {
    if ( getOutputDistributor() != null )
    {
      getOutputDistributor().distribute();
    }
    // we have already distributed the content.
    // make certain it is only distributed once.
    m_result = null;
  }


  /**
   * Defaults: input streams in, output streams out. Subclasses override the choice methods, and
   * initOutput's TinyTree, DOM and input-stream branches are only possible when getOutputChoices
   * includes those types.
   */
  private static final List standardInputChoices = Arrays.asList( new Integer[] {
    DataWrapper.DATA_INPUT_STREAM
  } );

  private static final List standardOutputChoices = Arrays.asList( new Integer[] {
    DataWrapper.DATA_OUTPUT_STREAM
  } );

  public List getInputChoices( String portName, DataType sourceDataType )
  {
    return standardInputChoices;
  }

  public List getOutputChoices()
  {
    return standardOutputChoices;
  }

  public List getOutputChoices( String portName )
  {
    return standardOutputChoices;
  }

  /**
   * Whether this operation can write its output as SAX events;
   * false by default.
   */
  public boolean canGenerateSAX()
  {
    // While this stays false, initOutput never selects a SAXResult.
    return false;
  }

  /**
   * Carries the content type into the anonymous distributors, which pass m_contentType to the
   * wrappers they create.
   */
  public static abstract class ContentTypeOutputDistributor
    extends OutputDistributor
  {
    ContentType m_contentType;

    public ContentTypeOutputDistributor( ContentType contentType )
    {
      m_contentType = contentType;
    }
  }

  /**
   * distribute() runs from distributeOutput after output is complete, closing streams or setting
   * wrapped results on the edges.
   */
  public static abstract class OutputDistributor
  {
    public abstract void distribute()
      throws PipelineException;
  }

  protected static void closeOperation( Operation op )
  {
    // A null operation is ignored, so callers may pass an operation that was never created.
    if ( op != null )
    {
      op.close();
    }
  }
}
