/*
 * Tests ResetFileInputStream built from a file and from a byte stream, plus TempFileInputStream,
 * against the 6-byte "abcdef" written into a JUnit temporary folder. A file-backed stream is
 * expected to reopen from the start after close. A TempFileInputStream deletes its file on close,
 * so a later read fails.
 */
package br.com.seldetra.comuns.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Testes de {@link ResetFileInputStream} e {@link TempFileInputStream} usados diretamente.
 */
class ResetFileInputStreamTest {

    private static final byte[] CONTEUDO = "abcdef".getBytes();

    /**
     * JUnit creates a fresh folder for each test and removes it afterwards, so arquivo() always
     * writes to a new file.
     */
    @TempDir
    File pasta;

    private File arquivo() throws Exception {
        File arquivo = new File(pasta, "dados.bin");
        Files.write(arquivo.toPath(), CONTEUDO);
        return arquivo;
    }

    private static void resetVoltaAoInicio(InputStream is) throws Exception {
        assertTrue(is.markSupported());
        // Skipping 4 bytes leaves only "ef", and reset is called with no prior mark, so the full
        // "abcdef" afterwards shows that reset returns to the very beginning.
        is.skip(4);
        is.reset();
        assertArrayEquals(CONTEUDO, IOUtils.toByteArray(is));
    }

    @Test
    void resetVoltaAoInicioDoArquivoEDosBytes() throws Exception {
        try (ResetFileInputStream is = new ResetFileInputStream(arquivo())) {
            resetVoltaAoInicio(is);
            // Lido de novo após o fechamento, o arquivo é reaberto desde o início.
            is.close();
            assertArrayEquals(CONTEUDO, IOUtils.toByteArray(is));
        }
        // The same skip-and-reset check must pass for the constructor that takes an InputStream
        // instead of a File.
        resetVoltaAoInicio(new ResetFileInputStream(new ByteArrayInputStream(CONTEUDO)));
    }

    @Test
    void tempFileInputStreamApagaOArquivoAoFechar() throws Exception {
        File arquivo = arquivo();
        TempFileInputStream is = new TempFileInputStream(arquivo);
        // Reading the first byte 'a' must not delete the file; only close does, as the next
        // assertions show.
        assertEquals('a', is.read());
        assertTrue(arquivo.exists());
        is.close();
        assertFalse(arquivo.exists());
        // Com o arquivo apagado não há o que reabrir.
        assertThrows(IOException.class, is::read);
    }
}
