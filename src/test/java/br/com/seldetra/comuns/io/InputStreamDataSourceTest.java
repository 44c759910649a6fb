/*
 * Wraps InputStreamDataSource in a javax.activation DataHandler. Given a stream, the handler
 * reports "application/octet-stream", hands back that exact stream, and returns null for name and
 * output stream. Given null, the reported content type is null.
 */
package br.com.seldetra.comuns.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.activation.DataHandler;

import org.junit.jupiter.api.Test;

/**
 * Testes de {@link InputStreamDataSource} entregue a um {@link DataHandler}.
 */
class InputStreamDataSourceTest {

    @Test
    void dataHandlerEntregaOStreamComoBinario() throws Exception {
        InputStream is = new ByteArrayInputStream("anexo".getBytes());
        DataHandler handler = new DataHandler(new InputStreamDataSource(is));
        assertEquals("application/octet-stream", handler.getContentType());
        // assertSame requires the source to return the stream it received, with no wrapping or
        // copying.
        assertSame(is, handler.getInputStream());
        assertNull(handler.getName());
        assertNull(handler.getOutputStream());
    }

    @Test
    void semStreamNaoHaTipo() {
        assertNull(new DataHandler(new InputStreamDataSource(null)).getContentType());
    }
}
