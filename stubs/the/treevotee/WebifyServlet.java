// Stand-in for the treevotee framework, written from what junami calls.
package the.treevotee;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import the.treevotee.output.Output;
import the.treevotee.output.Writer;
import the.treevotee.output.WriterClassFactory;
import the.treevotee.store.read.Reader;
import the.treevotee.store.read.ReaderClassFactory;
import the.treevotee.store.read.ReaderException;

/**
 * Serves a w10n store: the subclass sets the factories and answers getOutput(request), mostly by
 * handing on to getOutput(request, type, path, identifier, storePath).
 */
public abstract class WebifyServlet extends HttpServlet {

    protected W10n w10n = new W10n();
    protected ReaderClassFactory storeReaderClassFactory = null;
    protected WriterClassFactory outputWriterClassFactory = null;
    protected Map storeReaderConfig = new HashMap();

    /**
     * @return the w10n type, the path and the identifier of the request.
     */
    protected String[] getTypePathIdentifier(HttpServletRequest request) {
        String identifier = request.getPathInfo();
        if (identifier == null) {
            identifier = "/";
        }
        return new String[] {"fs.dir", "", identifier};
    }

    protected abstract Output getOutput(HttpServletRequest request) throws ServletException;

    protected Output getOutput(HttpServletRequest request, String type, String path, String identifier, String storePath) throws ServletException {
        try {
            Class readerClass = storeReaderClassFactory.getReaderClass(type);
            if (readerClass == null) {
                throw new ServletException("No store reader for type " + type);
            }
            Reader reader = (Reader) readerClass.getConstructor(String.class, String.class, Map.class)
                .newInstance(path, storePath, storeReaderConfig);
            Map map;
            try {
                reader.setInput(request.getParameterMap());
                map = reader.get(identifier);
            } finally {
                reader.dispose();
            }
            W10n w10n = new W10n();
            w10n.application = this.w10n.application;
            w10n.spec = this.w10n.spec;
            w10n.path = path;
            w10n.identifier = identifier;
            map.put("w10n", w10n.toArrayList());

            String outputFormat = request.getParameter("output");
            Class writerClass = outputWriterClassFactory.getWriterClass(type, identifier.endsWith("/") ? "meta" : "data", outputFormat);
            if (writerClass == null) {
                throw new ServletException("No output writer for type " + type + " and output format " + outputFormat);
            }
            return ((Writer) writerClass.newInstance()).write(map);
        } catch (ServletException se) {
            throw se;
        } catch (Exception e) {
            throw new ServletException(e.getMessage(), e);
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        Output output;
        try {
            output = getOutput(request);
        } catch (ServletException se) {
            if (se.getRootCause() instanceof ReaderException) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, se.getMessage());
            } else {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, se.getMessage());
            }
            return;
        }
        response.setContentType(output.mimeType);
        response.setContentLength(output.data.length);
        response.getOutputStream().write(output.data);
    }
}
