/*
 * Reads a temporary file through the rewindable stream and deletes the file when the stream is
 * closed; getTempInputStream returns it when the handler's data is on disk. The constructor also
 * marks the file for deletion at normal JVM exit, as a fallback if close is never called.
 */
package br.com.seldetra.comuns.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe que especializa a classe {@link ResetFileInputStream}. <br>
 * Ao fechar a stream, o arquivo temporário é apagado.
 */
public class TempFileInputStream extends ResetFileInputStream {

    private static final Logger LOGGER = LoggerFactory.getLogger(TempFileInputStream.class);

    protected File fileObj;

    public TempFileInputStream(File file) throws FileNotFoundException {
        super(file);
        this.fileObj = file;

        try {
            this.fileObj.deleteOnExit();
        } catch (SecurityException e) {
            LOGGER.warn("Erro ao marcar arquivo temporário para deleção: sem permissão. Exceção: " + e.getMessage(), e);
        }
    }

    private void apagarArquivo() {
        try {
            if (fileObj != null) {
                deletarArquivo();
            }
        } catch (Exception e) {
            LOGGER.warn("Erro ao fechar o stream de dados.", e);
        }
    }

    private void deletarArquivo() {
        try {
            // The boolean result is ignored; if the delete fails, the file is left to the
            // exit-time deletion set in the constructor.
            fileObj.delete();
        } catch (Exception e) {
            LOGGER.warn("Erro ao apagar o arquivo.", e);
        }
    }

    @Override
    public void close() throws IOException {
        // Closing first releases the file handle before the delete is attempted.
        super.close();
        apagarArquivo();
    }

}
