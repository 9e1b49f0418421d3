/*
 * Converts an uploaded CSV file of vertices or edges into a downloadable file by passing the
 * upload to the OraclePropertyGraphUtilsBase conversion routines. Each POST endpoint first
 * normalizes the header row through withHeaderRow. It then wraps the stream and its parsed options
 * in a StreamingOutput, so the conversion runs only when the response body is written, not inside
 * the resource method. Numeric form fields lose their '.' and ',' characters before parsing, and
 * any value that still fails to parse becomes zero.
 */
package com.tinkerpop.rexster;

import com.tinkerpop.rexster.server.OraclePropertyGraphRestApplication;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import oracle.pg.common.OraclePropertyGraphUtilsBase;

import org.glassfish.jersey.media.multipart.FormDataParam;

@Path("csv")
public class OracleCSVResource extends AbstractSubResource {

    /**
     * The no-argument form passes a null application to the superclass. The three-argument form
     * also stores the request and URI info.
     */
    public OracleCSVResource() {
        super(null);
    }

    public OracleCSVResource(UriInfo ui,
        HttpServletRequest req,
        OraclePropertyGraphRestApplication ra) {
        super(ra);
        this.httpServletRequest = req;
        this.uriInfo = ui;
    }

    /**
     * Form fields absent from the request take the defaults shown. The vertex ID column name has
     * no default and is passed through as received, possibly null. The result is sent as an
     * octet-stream attachment named converted.opv.
     */
    @POST
    @Path("vertices")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    public Response convertVertices(
        @FormDataParam("fileVertex") InputStream isVertices,
        @FormDataParam("selVertexHeader") String sHeader,
        @DefaultValue("") @FormDataParam("vertexColsMappings") String sColsMappings,
        @FormDataParam("cboxVertexIDColName") String sVIDColName,
        @DefaultValue("0") @FormDataParam("txFdVertexIDOffset") String sVIDOffset,
        @DefaultValue("0") @FormDataParam("txFdVertexLinesOffset") String sLinesOffset,
        @DefaultValue("1") @FormDataParam("txFdVertexDOP") String sDOP) throws IOException {
        // This must run before the StreamingOutput is built, because the converter reads the first
        // line of the returned stream as the header. A bad header and mapping combination is
        // rejected here with 400, before any output is streamed.
        isVertices = withHeaderRow(isVertices, sHeader, sColsMappings);
        StreamingOutput fileStream =
            new CSV2OPVStreamingOutput(isVertices, sVIDColName, sVIDOffset, sLinesOffset, sDOP);
        return Response.ok(fileStream, MediaType.APPLICATION_OCTET_STREAM)
            .header("content-disposition", "attachment; filename = converted.opv")
            .build();
    }

    /**
     * The converter takes the first row as the header (comma-separated name[:type]). Column
     * mappings in that notation take the place of the file's header row, or come before the data
     * when the header field says the file has none ("No"); such a file needs them.
     */
    private InputStream withHeaderRow(InputStream is, String sHeader, String sColsMappings)
        throws IOException {
        // Any value other than 'No' in any case, including a null field, counts as a file that has
        // its own header row.
        boolean bFileHeader = !"No".equalsIgnoreCase(sHeader);
        // With no mappings the upload is returned untouched, so its own first line serves as the
        // header. A headerless file would then have its first data row taken as the header, hence
        // the 400.
        if (sColsMappings.isEmpty()) {
            if (!bFileHeader) {
                throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
                    .entity(generateErrorObject("A file without a header row needs column mappings").toString())
                    .build());
            }
            return is;
        }
        if (bFileHeader) {
            int c;
            // Consumes bytes up to and including the first newline, so a header ending in CRLF
            // loses its carriage return too. On a file with no newline the whole stream is
            // consumed and only the mappings remain.
            while ((c = is.read()) != -1 && c != '\n') {
                // skips the file's header row
            }
        }
        // Example: mappings 'id:int,name' and a file whose lines are 'ID,NAME' then '1,a' yield
        // 'id:int,name' newline '1,a'. The mappings are encoded as UTF-8 whatever the file's
        // encoding.
        return new SequenceInputStream(
            new ByteArrayInputStream((sColsMappings + "\n").getBytes(StandardCharsets.UTF_8)), is);
    }

    /**
     * Returns 0 for null or unparseable text, so a bad degree-of-parallelism field reaches the
     * converter as 0 instead of failing the request.
     */
    private int tryParseInt(String representation) {
        try {
            return Integer.parseInt(representation);
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Same fallback for the long offsets: null, empty or out-of-range text gives 0.
     */
    private long tryParseLong(String representation) {
        try {
            return Long.parseLong(representation);
        } catch (Exception ex) {
            return 0l;
        }
    }

    /**
     * Holds the vertex conversion arguments until JAX-RS calls write with the response stream. The
     * uploaded stream is consumed by that call.
     */
    private class CSV2OPVStreamingOutput implements StreamingOutput {
        private InputStream isVertices;
        private String VIDColName;
        private long lVIDOffset;
        private int iDop;
        private long lLinesOffset;

        public CSV2OPVStreamingOutput(InputStream isVertices, String sVIDColName, String sVIDOffset,
            String sLinesOffset, String sDOP) {
            this.isVertices = isVertices;
            this.VIDColName = sVIDColName;
            // Strips grouping and decimal marks before parsing: '1,000' becomes 1000, while '1.5'
            // becomes 15 rather than being rounded.
            sVIDOffset = sVIDOffset.replace(".", "").replace(",", "");
            this.lVIDOffset = tryParseLong(sVIDOffset);
            sDOP = sDOP.replace(".", "").replace(",", "");
            this.iDop = tryParseInt(sDOP);
            sLinesOffset = sLinesOffset.replace(".", "").replace(",", "");
            this.lLinesOffset = tryParseLong(sLinesOffset);
        }

        @Override
        public void write(OutputStream output) throws IOException, WebApplicationException {
            // The two null arguments are passed through unchanged; the column mappings reach the
            // converter as the stream's header row.
            OraclePropertyGraphUtilsBase
                .convertCSV2OPV(isVertices, VIDColName, lVIDOffset, null, iDop, lLinesOffset, output,
                    null);
        }
    }

    /**
     * Same flow as convertVertices, for edges. The source and destination vertex ID columns
     * default to SVID and DVID, the label flag defaults to Yes, and the result is an attachment
     * named converted.ope.
     */
    @POST
    @Path("edges")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    public Response convertEdges(
        @FormDataParam("fileEdge") InputStream isEdges,
        @FormDataParam("selEdgeHeader") String sHeader,
        @DefaultValue("") @FormDataParam("edgeColsMappings") String sColsMappings,
        @FormDataParam("cboxEdgeIDColName") String sEIDColName,
        @DefaultValue("SVID") @FormDataParam("cboxEdgeSVIDColName") String sSVIDColName,
        @DefaultValue("DVID") @FormDataParam("cboxEdgeDVIDColName") String sDVIDColName,
        @DefaultValue("Yes") @FormDataParam("selEdgeHasLabel") String sHasLabel,
        @DefaultValue("") @FormDataParam("cboxEdgeLabelColName") String sLabelColName,
        @DefaultValue("0") @FormDataParam("txFdEdgeIDOffset") String sEIDOffset,
        @DefaultValue("0") @FormDataParam("txFdEdgeLinesOffset") String sLinesOffset,
        @DefaultValue("1") @FormDataParam("txFdEdgeDOP") String sDOP) throws IOException {
        isEdges = withHeaderRow(isEdges, sHeader, sColsMappings);
        // Besides the header row, only the values listed here reach the converter.
        StreamingOutput fileStream =
            new CSV2OPEStreamingOutput(isEdges, sEIDColName, sEIDOffset, sSVIDColName, sDVIDColName,
                sHasLabel, sLabelColName, sLinesOffset, sDOP);
        return Response.ok(fileStream, MediaType.APPLICATION_OCTET_STREAM)
            .header("content-disposition", "attachment; filename = converted.ope")
            .build();
    }

    /**
     * Edge counterpart of CSV2OPVStreamingOutput. All parsing happens in the constructor on the
     * request thread, while the conversion waits for write.
     */
    private class CSV2OPEStreamingOutput implements StreamingOutput {
        private InputStream isEdges;
        private String sEIDColName;
        private long lEIDOffset;
        private String sSVIDColName;
        private String sDVIDColName;
        private boolean bHasLabel;
        private String sLabelColName;
        private int iDop;
        private long lLinesOffset;

        public CSV2OPEStreamingOutput(InputStream isEdges, String sEIDColName, String sEIDOffset,
            String sSVIDColName, String sDVIDColName, String sHasLabel, String sLabelColName,
            String sLinesOffset, String sDOP) {
            this.isEdges = isEdges;
            this.sEIDColName = sEIDColName;
            sEIDOffset = sEIDOffset.replace(".", "").replace(",", "");
            this.lEIDOffset = tryParseLong(sEIDOffset);
            this.sSVIDColName = sSVIDColName;
            this.sDVIDColName = sDVIDColName;
            // Only 'yes' in any case sets the flag; 'Y', 'true' or a null field all mean the edges
            // have no label column.
            this.bHasLabel = "YES".equalsIgnoreCase(sHasLabel);
            this.sLabelColName = sLabelColName;
            sDOP = sDOP.replace(".", "").replace(",", "");
            this.iDop = tryParseInt(sDOP);
            sLinesOffset = sLinesOffset.replace(".", "").replace(",", "");
            this.lLinesOffset = tryParseLong(sLinesOffset);
        }

        @Override
        public void write(OutputStream output) throws IOException, WebApplicationException {
            OraclePropertyGraphUtilsBase
                .convertCSV2OPE(isEdges, sEIDColName, lEIDOffset, sSVIDColName, sDVIDColName,
                    bHasLabel, sLabelColName, null, iDop, lLinesOffset, output, null);
        }
    }
}
