/*
 * Tests FileHandlerOutputStream with content kept in memory (default constructor) and with content
 * written to disk (built by emDisco). It checks that getInputStream can be read again after being
 * closed. It also checks that getTempInputStream deletes the file when closed and that
 * closeQuietly deletes the file and sets the finalization flag. The 19-byte CONTEUDO is shared by
 * all tests.
 */
package br.com.seldetra.comuns.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

/**
 * Testes de {@link FileHandlerOutputStream}, na memória e em disco.
 */
class FileHandlerOutputStreamTest {

    private static final byte[] CONTEUDO = "conteudo do handler".getBytes();

    private static FileHandlerOutputStream emDisco() throws Exception {
        FileHandlerOutputStream handler = new FileHandlerOutputStream(4, "fh-", ".bin");
        handler.write(CONTEUDO);
        assertFalse(handler.isInMemory());
        return handler;
    }

    /**
     * Reads 3 bytes, closes, then expects the whole content again rather than the remaining 16
     * bytes, so closing must rewind the stream instead of ending it.
     */
    private static void leDuasVezesELeAposFechar(InputStream is) throws Exception {
        byte[] inicio = new byte[3];
        assertEquals(3, is.read(inicio));
        is.close();
        assertArrayEquals(CONTEUDO, IOUtils.toByteArray(is));
    }

    @Test
    void leituraDaMemoriaRecomecaAposFechar() throws Exception {
        FileHandlerOutputStream handler = new FileHandlerOutputStream();
        handler.write(CONTEUDO);
        assertTrue(handler.isInMemory());
        assertArrayEquals(CONTEUDO, IOUtils.toByteArray(handler.getInputStream()));
        leDuasVezesELeAposFechar(handler.getInputStream());
        // In the in-memory case getTempInputStream still returns the full content, because there
        // is no file to delete.
        assertArrayEquals(CONTEUDO, IOUtils.toByteArray(handler.getTempInputStream()));
        handler.closeQuietly();
    }

    @Test
    void leituraDoDiscoRecomecaAposFechar() throws Exception {
        FileHandlerOutputStream handler = emDisco();
        assertTrue(handler.getFile().getName().startsWith("fh-"));
        assertArrayEquals(CONTEUDO, IOUtils.toByteArray(handler.getInputStream()));
        leDuasVezesELeAposFechar(handler.getInputStream());
        handler.closeQuietly();
    }

    @Test
    void tempInputStreamApagaOArquivoAoFechar() throws Exception {
        FileHandlerOutputStream handler = emDisco();
        File arquivo = handler.getFile();
        InputStream temp = handler.getTempInputStream();
        assertTrue(temp instanceof TempFileInputStream);
        assertArrayEquals(CONTEUDO, IOUtils.toByteArray(temp));
        temp.close();
        assertFalse(arquivo.exists());
    }

    @Test
    void closeQuietlyApagaOArquivoESinaliza() throws Exception {
        FileHandlerOutputStream handler = emDisco();
        // The flag starts false and is expected to be true only after closeQuietly has run.
        assertFalse(handler.isFinalizacaoSinalizada());
        handler.closeQuietly();
        assertFalse(handler.getFile().exists());
        assertTrue(handler.isFinalizacaoSinalizada());
        // Uma segunda chamada também não lança exceção.
        handler.closeQuietly();
    }
}
