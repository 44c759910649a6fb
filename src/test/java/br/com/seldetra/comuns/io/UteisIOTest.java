/*
 * Tests the static helpers of UteisIO under the limits set in the pom.
 * getInputStreamReinicializavel chooses its result by stream type: null, a stream returned as is,
 * a ResetFileInputStream, or a copy, with any partial copy cleaned up when it fails.
 * getFileHandlerOutputStream is exercised from bytes and from streams and chooses memory or disk
 * by size. The tests also cover isAberto per stream type, naming and placement of temporary files,
 * and the fallback directory, which is checked by reloading UteisIO in a separate class loader.
 */
package br.com.seldetra.comuns.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.SequenceInputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/**
 * Testes de {@link UteisIO}. O pom define para a JVM de teste limite 16, prefixo "teste-" e
 * extensão ".dat".
 */
class UteisIOTest {

    private static final byte[] NO_LIMITE = "0123456789abcdef".getBytes();

    /**
     * 17 bytes, one past the limit, which is expected to go to disk.
     */
    private static final byte[] ACIMA_DO_LIMITE = "0123456789abcdefg".getBytes();

    @TempDir
    File pasta;

    private File arquivo(byte[] conteudo) throws Exception {
        File arquivo = new File(pasta, "dados.bin");
        Files.write(arquivo.toPath(), conteudo);
        return arquivo;
    }

    @Test
    void inputStreamReinicializavelConformeOTipoDoStream() throws Exception {
        assertNull(UteisIO.getInputStreamReinicializavel(null));

        InputStream comMarca = new BufferedInputStream(new ByteArrayInputStream(NO_LIMITE));
        // BufferedInputStream supports mark, so it is returned unchanged.
        assertSame(comMarca, UteisIO.getInputStreamReinicializavel(comMarca));

        InputStream deArquivo = UteisIO.getInputStreamReinicializavel(new FileInputStream(arquivo(NO_LIMITE)));
        // FileInputStream has no mark support and comes back as a ResetFileInputStream that can
        // rewind to byte '0'.
        assertTrue(deArquivo instanceof ResetFileInputStream);
        assertEquals('0', deArquivo.read());
        deArquivo.reset();
        assertArrayEquals(NO_LIMITE, IOUtils.toByteArray(deArquivo));
        deArquivo.close();

        // Acima do limite configurado o conteúdo passa por um arquivo temporário.
        InputStream copiado = UteisIO.getInputStreamReinicializavel(
                new PushbackInputStream(new ByteArrayInputStream(ACIMA_DO_LIMITE)));
        assertArrayEquals(ACIMA_DO_LIMITE, IOUtils.toByteArray(copiado));
        copiado.reset();
        assertArrayEquals(ACIMA_DO_LIMITE, IOUtils.toByteArray(copiado));
        copiado.close();

        // Uma falha no meio da cópia é lançada e o arquivo temporário já gravado é apagado.
        File diretorio = new File(UteisIO.getDiretorioTemporario());
        // The directory listing taken before the failing copy must equal the one after it, which
        // shows that the partly written temporary file was deleted.
        String[] antes = diretorio.list();
        InputStream falha = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("falha na leitura");
            }
        };
        // SequenceInputStream supplies 17 bytes, above the limit, before the failing stream
        // throws; the checked IOException is expected to surface as UncheckedIOException.
        assertThrows(UncheckedIOException.class, () -> UteisIO.getInputStreamReinicializavel(
                new SequenceInputStream(new ByteArrayInputStream(ACIMA_DO_LIMITE), falha)));
        assertEquals(Arrays.asList(antes), Arrays.asList(diretorio.list()));
    }

    @Test
    void fileHandlerComPrefixoInformadoFechaAOrigem() throws Exception {
        FileInputStream origem = new FileInputStream(arquivo(ACIMA_DO_LIMITE));
        FileHandlerOutputStream handler = UteisIO.getFileHandlerOutputStream("meu-", origem);

        // The handler is expected to have closed the source stream after copying it.
        assertFalse(UteisIO.isAberto(origem));
        assertFalse(handler.isInMemory());
        assertTrue(handler.getFile().exists());
        // The given prefix replaces the configured "teste-", while the ".dat" extension still
        // comes from the pom, with digits in between.
        assertTrue(handler.getFile().getName().matches("meu-\\d+\\.dat"));
        assertEquals(new File(UteisIO.getDiretorioTemporario()), handler.getFile().getParentFile());
        assertArrayEquals(ACIMA_DO_LIMITE, IOUtils.toByteArray(handler.getInputStream()));
        handler.closeQuietly();

        handler = UteisIO.getFileHandlerOutputStream("meu-", ACIMA_DO_LIMITE);
        assertTrue(handler.getFile().getName().startsWith("meu-"));
        handler.closeQuietly();
    }

    @Test
    void conteudoNuloDaHandlerNulo() throws Exception {
        // The casts choose between the byte[] and InputStream overloads, and both must return null
        // for null input.
        assertNull(UteisIO.getFileHandlerOutputStream((byte[]) null));
        assertNull(UteisIO.getFileHandlerOutputStream((InputStream) null));
    }

    @Test
    void propriedadesDoSistemaGovernamOsHandlers() throws Exception {
        FileHandlerOutputStream naMemoria = UteisIO.getFileHandlerOutputStream(NO_LIMITE);
        assertTrue(naMemoria.isInMemory());
        // An in-memory handler still returns a File, but nothing is created on disk.
        assertFalse(naMemoria.getFile().exists());
        assertArrayEquals(NO_LIMITE, IOUtils.toByteArray(naMemoria.getInputStream()));

        FileHandlerOutputStream emDisco = UteisIO.getFileHandlerOutputStream(new ByteArrayInputStream(ACIMA_DO_LIMITE));
        assertFalse(emDisco.isInMemory());
        assertTrue(emDisco.getFile().getName().matches("teste-\\d+\\.dat"));
        assertArrayEquals(ACIMA_DO_LIMITE, Files.readAllBytes(emDisco.getFile().toPath()));
        emDisco.closeQuietly();
    }

    @Test
    void isAbertoConformeOTipoDoStream() throws Exception {
        File arquivo = arquivo(NO_LIMITE);
        FileInputStream fis = new FileInputStream(arquivo);
        ResetFileInputStream reset = new ResetFileInputStream(arquivo);
        assertTrue(UteisIO.isAberto(fis));
        assertTrue(UteisIO.isAberto(reset));
        fis.close();
        reset.close();
        assertFalse(UteisIO.isAberto(fis));
        assertFalse(UteisIO.isAberto(reset));

        // For other types the test expects a ByteArrayInputStream to be reported open, and a
        // BufferedInputStream and null to be reported not open.
        assertTrue(UteisIO.isAberto(new ByteArrayInputStream(NO_LIMITE)));
        assertFalse(UteisIO.isAberto(new BufferedInputStream(new ByteArrayInputStream(NO_LIMITE))));
        assertFalse(UteisIO.isAberto(null));
    }

    @Test
    void diretorioEArquivoTemporario() throws Exception {
        // The expected directory is the system temp directory plus a fixed subdirectory, both
        // ending in the separator.
        String esperado = System.getProperty("java.io.tmpdir") + File.separator + "bry_temp" + File.separator;
        assertEquals(esperado, UteisIO.getDiretorioTemporario());
        assertTrue(new File(esperado).isDirectory());

        // A blank prefix and a null extension fall back to the configured "teste-" and ".dat", and
        // the file itself is not created.
        File padrao = UteisIO.getArquivoTemporario(" ", null);
        assertEquals(new File(esperado), padrao.getParentFile());
        assertTrue(padrao.getName().matches("teste-\\d+\\.dat"));
        assertFalse(padrao.exists());

        File informado = UteisIO.getArquivoTemporario("pre-", ".ext");
        assertTrue(informado.getName().matches("pre-\\d+\\.ext"));
        // Two calls with the same arguments must produce different names.
        assertFalse(informado.getName().equals(UteisIO.getArquivoTemporario("pre-", ".ext").getName()));
    }

    @Test
    void semSubdiretorioUsaODiretorioTemporarioDoSistema() throws Exception {
        // Um arquivo comum com o nome do subdiretório impede a sua criação.
        assertTrue(new File(pasta, "bry_temp").createNewFile());
        String tmpdir = System.getProperty("java.io.tmpdir");
        // Points the temp directory at the test folder, where a plain file already occupies the
        // subdirectory's name.
        System.setProperty("java.io.tmpdir", pasta.getPath());
        // The locations of UteisIO, commons-io and slf4j let a loader with no parent load UteisIO
        // and what it uses, so its static setup runs again under the changed property.
        URL[] classes = {UteisIO.class.getProtectionDomain().getCodeSource().getLocation(),
                IOUtils.class.getProtectionDomain().getCodeSource().getLocation(),
                LoggerFactory.class.getProtectionDomain().getCodeSource().getLocation()};
        // Um class loader próprio carrega UteisIO de novo com o diretório temporário trocado.
        try (URLClassLoader loader = new URLClassLoader(classes, null)) {
            Class<?> uteisIO = Class.forName(UteisIO.class.getName(), true, loader);
            // When the subdirectory cannot be created, the system temp directory itself plus a
            // separator is expected.
            assertEquals(pasta.getPath() + File.separator, uteisIO.getMethod("getDiretorioTemporario").invoke(null));
        } finally {
            // The original value is restored even if the assertion fails, so the other tests are
            // unaffected.
            System.setProperty("java.io.tmpdir", tmpdir);
        }
    }
}
