package br.com.seldetra.comuns.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * Implementação de um {@link DataSource} para {@link InputStream}.
 */
public class InputStreamDataSource implements DataSource {

    /**
     * Returned as given on every call, so the data can be read only once unless the caller rewinds
     * it.
     */
    private final InputStream in;

    public InputStreamDataSource(InputStream inputStream) {
        this.in = inputStream;
    }

    /**
     * Tipo fixo para dados binários; nulo quando não há stream.
     */
    @Override
    public String getContentType() {
    	if (in == null) {
    		return null;
    	}
    	
        return "application/octet-stream";
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return in;
    }

    @Override
    public String getName() {
    	
    	return null;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
    	
    	// Read-only source; no output stream is offered.
    	return null;
    }
}
