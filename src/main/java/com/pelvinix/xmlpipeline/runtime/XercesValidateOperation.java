package com.pelvinix.xmlpipeline.runtime;

import com.obdelor.stylus.io.StylusFileFactory;
import com.obdelor.stylus.io.StylusFileHelpers;

import java.util.Arrays;
import java.util.List;

import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.TransformerHandler;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class XercesValidateOperation extends ValidateOperation {

    protected XMLReader m_reader;
    protected Document m_doc;

    public XercesValidateOperation(String name, Environment env) {
        super(name, env);
    }

    /**
     * Set up the edge lists, the invalid copy, and the reader.
     */
    public boolean init() throws Exception {
        initEdgeLists();
        if (!getRequiredDefaultInput()) {
            return false;
        }
        prepareInvalidCopy();
        getXMLReader();
        return true;
    }

    /**
     * Validate the input from a given source by using getInputStream.
     */
    public void process() throws Exception {
        try {
            m_inputStream = m_inputEdge.getInputStream();
            InputSource inputSource = new InputSource(m_inputStream);
            inputSource.setSystemId(m_inputEdge.getSystemId());
            try {
               m_reader.parse(inputSource);
            }
                       // If the document is invalid, sax parse exception will be thrown.
            catch (SAXParseException e) {
                // Only a SAXParseException marks the input invalid; any other exception goes up to
                // the caller after the stream is closed.
                m_errorsFound = true;
            }
        }
        finally
        {
            // A failure while closing is ignored so that it cannot replace an exception from the
            // parse.
            try {m_inputStream.close();} catch (Exception e) {}
            m_inputStream = null;
        }

        // Exactly one edge list receives output, and the other list is turned off.
        if (!m_errorsFound) {

            // Stop if true is checked
            if (m_stopIfValid != null) {
                m_stopIfValid.doStop();
            }
            // Send output as valid
            sendOutputToEdges(new DataWrapper.DOMWrapper(m_doc, getEnvironment()), m_validEdgeList); 
            turnOffOutputEdges(m_invalidEdgeList);
        }
        else {
            // Stop if true is checked
            if (m_stopIfInvalid != null) {
                m_stopIfInvalid.doStop();
            }
            sendOutputToEdges(getInvalidCopy(), m_invalidEdgeList);
            turnOffOutputEdges(m_validEdgeList);
        }
    }

                ///////////////////////////////////////////////////////////////////////////
                // Private member functions
                ///////////////////////////////////////////////////////////////////////////

    /**
     * Set up the m_reader to do the work per the options.
     */
    private void getXMLReader() throws Exception {
        // The guard keeps the schema URLs below from being resolved and encoded a second time, and
        // keeps m_doc from being swapped for a new, empty document.
        if (m_reader != null)
            throw new RuntimeException(getName()
              + " getXMLReader called 2 times");

                // First, set up a transformer handler which the filter will
                // use to send the output
        DOMResult domResult = new DOMResult();
        // The parse output ends up in m_doc through the handler, and the valid branch of process
        // sends this document.
        m_doc = getManager().getDocumentBuilder().newDocument();
        domResult.setNode(m_doc);
        m_result = domResult;
        TransformerHandler handler = getManager().getSAXTransformer();
        handler.setResult(domResult); // set the result of the handler to our
        // DOM result
        m_reader = getManager().getXMLReader(handler);

        m_reader.setErrorHandler(this);
        m_reader.setEntityResolver(StylusFileFactory.getFactory());
        // With both entity features off, external general and parameter entities are not loaded
        // while parsing.
        m_reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        m_reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        m_reader.setFeature("http://xml.org/sax/features/validation", true);
        m_reader.setFeature("http://apache.org/xml/features/validation/schema", true);
        m_reader.setFeature("http://apache.org/xml/features/validation/schema-full-checking", true);

        //Set one or more external XSD schema files to the reader.
        if(m_schemaUrlArray != null && m_schemaUrlArray.length > 0){
            for(int i=0; i < m_schemaUrlArray.length; i++){
              // Each entry is overwritten in place, so the array holds resolved URLs from here on.
              m_schemaUrlArray[i] = StylusFileHelpers.resolve(m_schemaUrlArray[i], getBaseURI());
              // Encode spaces in the resolved schema URL as "%20".
              m_schemaUrlArray[i] = m_schemaUrlArray[i].replaceAll(" ", "%20");
            }
            m_reader.setProperty(JAXP_SCHEMA_SOURCE, m_schemaUrlArray);
        }
    }
    // Reader property name for supplying external schema sources
    static final String JAXP_SCHEMA_SOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";

    private static final List s_InputChoices =
      java.util.Arrays.asList(
        new Integer[] {
          com.pelvinix.xmlpipeline.runtime.DataWrapper.DATA_FILE,
          com.pelvinix.xmlpipeline.runtime.DataWrapper.DATA_URL,
          com.pelvinix.xmlpipeline.runtime.DataWrapper.DATA_INPUT_STREAM,
        DataWrapper.DATA_TEXT
        });

    /**
     * The same choices are returned for every port and data type.
     */
    public List getInputChoices(String portName, DataType type) {
      return s_InputChoices;
    }
}
