package br.com.seldetra.comuns.io;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.output.DeferredFileOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe que especializa a classe {@link DeferredFileOutputStream}. <br>
 * A especialização entrega um método que retorna um {@link InputStream}
 * apartir dos dados gravados pela classe herdada.
 */
public class FileHandlerOutputStream extends DeferredFileOutputStream {

    /**
     * Used for failures that are logged and swallowed: missing file on read, deletion errors,
     * close errors.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(FileHandlerOutputStream.class);

    // default 100k (maior tamanho para ser mantido em memória)
    public static final int THRESHOLD = 102400;

    public static final String PREFIXO = "bry-";

    public static final String SUFIXO = ".tmp";

    /**
     * Set by closeQuietly and never cleared, so it stays true once the handler has been finalized
     * or closed.
     */
    private boolean finalizacaoSinalizada;

    /**
     * Cria uma nova instância do <code>FileHandlerOutputStream</code> no
     * <i>threshold</i> default e define o arquivo temporário do sistema para um
     * arquivo criado no momento.
     * @throws IOException
     *             em caso de erro ao definir o arquivo temporário.
     */
    public FileHandlerOutputStream() throws IOException {
        // 102400 bytes is 100 KiB. Written data stays in memory until it exceeds this, then moves
        // to the temp file.
        this(THRESHOLD, PREFIXO, SUFIXO);
    }

    /**
     * Cria uma nova instância do <code>FileHandlerOutputStream</code> no
     * <i>threshold</i> default e define o arquivo temporário do sistema para um
     * arquivo com o prefixo informado criado no momento, e sufixo default.
     * @throws IOException
     *             em caso de erro ao definir o arquivo temporário.
     */
    public FileHandlerOutputStream(String prefixo) throws IOException {
        this(THRESHOLD, prefixo, SUFIXO);
    }

    /**
     * Cria uma nova instância do <code>FileHandlerOutputStream</code> no
     * <i>threshold</i> informado e define o arquivo temporário do sistema para um
     * arquivo criado no momento.
     * @throws IOException
     *             em caso de erro ao definir o arquivo temporário.
     */
    public FileHandlerOutputStream(int threshold, String prefixo, String sufixo) throws IOException {

        // This only reserves a name. DeferredFileOutputStream creates the file only once the
        // threshold is exceeded, so small content never touches disk.
        super(threshold, UteisIO.getArquivoTemporario(prefixo, sufixo));

        // deleteOnExit works on a path that does not exist yet, so a file created later by
        // overflow is still removed at JVM exit.
        if (getFile() != null) {
            getFile().deleteOnExit();
        }
    }

    /**
     * Retorna uma nova instância de {@link InputStream} com base no arquivo
     * gerado pela classe.
     * @return o conteúdo do arquivo gerado pelo {@link FileHandlerOutputStream}.
     */
    public InputStream getInputStream() {

        // Each call returns a new stream over the whole content. It returns null when there is no
        // data or the file is gone.
        InputStream retorno = null;

        if (isInMemory()) {

            byte[] data = getData();
            if (data != null) {
                // The stream is tied to this handler so it can reopen the content if it is read
                // again after being closed.
                retorno = new ResetFileInputStream(this, new ByteArrayInputStream(data));
            }

        } else {

            File file = getFile();
            if (file != null) {
                try {
                    retorno = new ResetFileInputStream(this, new FileInputStream(file));
                } catch (FileNotFoundException e) {
                    LOGGER.warn("Arquivo não encontrado.", e);
                }
            }
        }

        return retorno;
    }

    /**
     * Retorna uma nova instância de {@link InputStream} com base no arquivo
     * gerado pela classe. Porém o arquivo é removido ao fechar a stream.
     * @return o conteúdo do arquivo gerado pelo {@link FileHandlerOutputStream}.
     */
    public InputStream getTempInputStream() {

        // Unlike getInputStream, the disk case gives a stream that deletes the file when closed,
        // so the content can be read only once.
        InputStream retorno = null;

        if (isInMemory()) {

            byte[] data = getData();
            if (data != null) {
                // In-memory data has no file to delete, so this is the same stream getInputStream
                // gives.
                retorno = new ResetFileInputStream(this, new ByteArrayInputStream(data));
            }

        } else {

            File file = getFile();
            if (file != null) {
                try {
                    // This stream keeps no reference to the handler. Once it is closed, the
                    // content cannot be reopened through it.
                    retorno = new TempFileInputStream(file);
                } catch (FileNotFoundException e) {
                    LOGGER.warn("Arquivo não encontrado.", e);
                }
            }
        }

        return retorno;
    }

    /**
     * Fecha o {@link FileHandlerOutputStream} e apaga o arquivo sem repassar uma exeção.
     */
    public void closeQuietly() {
        // Set before deleting, so the flag reads true even if deletion fails.
        finalizacaoSinalizada = true;
        try {
            apagarArquivo();
        } catch (Exception t) {
            LOGGER.warn("Erro no fechamente silencioso!", t);
        }
    }

    public boolean isFinalizacaoSinalizada() {
        return finalizacaoSinalizada;
    }

    private void apagarArquivo() {
        boolean deletou = false;
        try {
            // The output must be closed before deleting, or the open handle can block the delete
            // on some platforms.
            super.close();
            File arquivo = getFile();
            if (arquivo != null) {
                deletou = apagarArquivo(arquivo);
            }
        } catch (Exception t) {
            LOGGER.error("Erro na finalização!", t);
        }
        if (deletou) {
            LOGGER.debug("Deletado: {}", this.getFile().getPath());
        } else {
            LOGGER.warn("Não foi possivel deletar o arquivo: {}", this.getFile().getPath());
        }
    }

    private boolean apagarArquivo(File arquivo) {
        boolean deletou = false;
        // A file that was never created counts as deleted. This is the usual case when the data
        // stayed in memory.
        if (arquivo.exists()) {
            try {
                deletou = arquivo.delete();
            } catch (Exception e) {
                LOGGER.warn("Erro ao apagar o arquivo.", e);
                try {
                    arquivo.deleteOnExit();
                } catch (Exception e1) {
                    LOGGER.warn("Erro ao apagar o arquivo.", e1);
                }
            }
        } else {
            deletou = true;
        }

        // If delete reported failure, removal is left to JVM exit.
        if (!deletou) {
            arquivo.deleteOnExit();
        }

        return deletou;
    }

    @Override
    protected void finalize() {
        try {
            // Deletes the temp file of a handler that was never closed once it is collected.
            // Errors are only logged.
            closeQuietly();
            super.finalize();
        } catch (Throwable t) {
            LOGGER.error("Erro na finalização!", t);
        }
    }

}
