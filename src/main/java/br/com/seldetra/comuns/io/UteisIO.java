package br.com.seldetra.comuns.io;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.security.AccessControlException;
import java.security.SecureRandom;
import java.util.Random;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe que contem metodos uteis para I/O. <br>
 * As configurações podem ser passadas por parâmetro. <br>
 *    * <li><b>br.com.seldetra.io.limite:</b>Define o tamanho máximo que será
 * gravado em memória. Acima deste limite todo processamento será realizado em
 * disco.</li> <li><b>br.com.seldetra.io.prefixo:</b> Define o prefixo utilizado no
 * nome do arquivo.</li> <li><b>br.com.seldetra.io.extensao:</b>Define a extensão do
 * arquivo.</li>
 */
public class UteisIO {

    private static final Logger LOGGER = LoggerFactory.getLogger(UteisIO.class);

    private static final String JAVA_IO_TMPDIR = "java.io.tmpdir";

    /** Define o separador de diretórios de cada sistema operacional. */
    public static final String BARRA_SO = System.getProperty("file.separator");

    /**
     * Define o diretorio que ser[a criado dentro do diretorio temporario
     * do sistema operacional.
     */
    private static String diretorioBRY = "bry_temp" + BARRA_SO;

    /** Tamanho padrão maximo de dados que será mantico em memória. */
    private static final int LIMITE_PADRAO = 100 * 1024;

    /** Prefixo padrão do arquivo. */
    public static final String PREFIXO_PADRAO = "bry-";

    /** Sufixo padrão do arquivo. */
    public static final String EXTENSAO_PADRAO = ".tmp";

    /**
     * Threshold in bytes for every handler built here. It defaults to 102400 and can be overridden
     * with br.com.seldetra.io.limite.
     */
    private static int limite = LIMITE_PADRAO;
    private static String prefixo = PREFIXO_PADRAO;

    private static String extensao = EXTENSAO_PADRAO;

    /**
     * Gerador usado nos nomes dos arquivos temporários, seguro para que os nomes seguintes não
     * possam ser previstos.
     */
    private static Random random;

    static {

        /*
         * retorna o limite configurado por parâmetro
         */
        String limiteLido = System.getProperty("br.com.seldetra.io.limite");
        // An empty property counts as unset.
        if (limiteLido != null && !"".equals(limiteLido)) {
            // A non-numeric value throws NumberFormatException here, which makes the class fail to
            // initialize.
            limite = Integer.parseInt(limiteLido);
        }

        /*
         * retorna o prefixo configurado por parâmetro
         */
        String prefixoLido = System.getProperty("br.com.seldetra.io.prefixo");
        if (prefixoLido != null && !"".equals(prefixoLido)) {
            prefixo = prefixoLido;
        }

        /*
         * retorna a extensão configurado por parâmetro
         */
        String extensaoLida = System.getProperty("br.com.seldetra.io.extensao");
        if (extensaoLida != null && !"".equals(extensaoLida)) {
            extensao = extensaoLida;
        }

        random = new SecureRandom();

        try {
            // Without a writable subdirectory, the plain system temp directory is used.
            File diretorioTemporario = new File(getDiretorioTemporario());
            diretorioTemporario.mkdirs();
            if (!diretorioTemporario.isDirectory() || !diretorioTemporario.canWrite()) {
                throw new IOException("Diretorio temporario indisponivel: " + diretorioTemporario);
            }
        } catch (Exception t) {
            // With this null, getDiretorioTemporario returns the system temp directory without the
            // subdirectory.
            diretorioBRY = null;
            LOGGER.warn("Erro ao criar diretorio temporario, tentando padrão do sistema!", t);
        }
    }

    private UteisIO() {
    }

    /**
     * Retorna um o InputStream passado conforme segue.<br>
     * <li>Se o <code>inputStream</code> suportar a recuperação da posição para o inicio
     * o {@link InputStream} é retornado sem alterações.</li>
     * <li>Se o <code>inputStream</code> for uma instância de {@link FileInputStream} será
     * retornado um {@link ResetFileInputStream} que adiciona a função de reposicionar o
     * cursor para o início retornando o ponteiro para o {@link FileInputStream}/<li>
     * <li>Se o <code>inputStream</code> for uma instância de {@link ByteArrayInputStream} e
     * o comprimento menor ou igual a 100K, o mesmo é retornado.</li>
     * <li>Nos demais casos o conteúdo é passado para um {@link FileHandlerOutputStream},
     * é retornado o resultado do {@link FileHandlerOutputStream#getInputStream}.</li>
     * @param inputStream O {@link InputStream} que deseja tratar.
     * @return Um {@link InputStream} com suporte a <code>reset</code>
     * @throws UncheckedIOException em caso de falha ao copiar o conteúdo.
     */
    public static InputStream getInputStreamReinicializavel(InputStream inputStream) {
        if (inputStream == null) {
            // Null passes through unchanged.
            return inputStream;
        }
        // Any stream that already supports mark/reset is returned as is. This includes
        // ByteArrayInputStream and BufferedInputStream.
        if (inputStream.markSupported()) {
            return inputStream;
        }
        if (inputStream instanceof FileInputStream) {
            // Wraps the same descriptor and rewinds by channel position. There is no handler to
            // reopen it from.
            return new ResetFileInputStream((FileInputStream)inputStream);
        }

        if (inputStream instanceof ByteArrayInputStream) {
            ByteArrayInputStream bais = (ByteArrayInputStream)inputStream;
            /*
             * Comprimento de buffer definida como maior tamanho que não será
             * armazenado em disco "por padrão".
             */
            if (bais.available() <= UteisIO.LIMITE_PADRAO) {
                return bais;
            }
        }

        /*
         * Instancia um FileHandlerOutputStream com o conteudo de inputStream
         * para prover um "reset" do inputStream
         */
        return getInputStreamFromFileHandler(inputStream);
    }

    /**
     * Cria um {@link FileHandlerOutputStream}.<br>
     *
     * @param conteudo
     *            conteúdo a ser gravado no arquivo.
     * @return arquivo criado apartir do conteúdo.
     * @throws IOException
     *             em caso de falha ao gravar o buffer no arquivo.
     */
    public static FileHandlerOutputStream getFileHandlerOutputStream(byte[] conteudo) throws IOException {
        return getFileHandlerOutputStream(prefixo, conteudo);
    }

    /**
     * Cria um {@link FileHandlerOutputStream}.<br>
     *
     * @param prefixo
     *            Prefixo a ser adicionado no nome do arquivo.
     * @param conteudo
     *            conteúdo a ser gravado no arquivo.
     * @return arquivo criado apartir do conteúdo.
     * @throws IOException
     *             em caso de falha ao gravar o buffer no arquivo.
     */
    public static FileHandlerOutputStream getFileHandlerOutputStream(String prefixo, byte[] conteudo)
            throws IOException {

        ByteArrayInputStream bais = null;

        // Null content gives a null handler, because the InputStream overload returns null for
        // null input.
        if (conteudo != null) {
            bais = new ByteArrayInputStream(conteudo);
        }

        return getFileHandlerOutputStream(prefixo, bais);

    }

    /**
     * Cria um {@link FileHandlerOutputStream} com base no {@link InputStream} informado.<br>
     *
     * @param inputStream
     *            Nova instância do {@link InputStream}.
     * @return um {@link FileHandlerOutputStream} criado a partir do {@link InputStream} informado.
     * @throws IOException
     *             em caso de falha.
     */
    public static FileHandlerOutputStream getFileHandlerOutputStream(InputStream inputStream) throws IOException {
        return getFileHandlerOutputStream(prefixo, inputStream);
    }

    /**
     * Cria um {@link FileHandlerOutputStream},usando um prefixo fornecido com base no {@link InputStream} informado.  <br>
     *
     * @param prefixo  O prefixo usado para o nome do arquivo.
     * @param inputStream Nova instância de {@link InputStream}.
     * @return o arquivo temporário criado a partir do {@link InputStream} informado.
     * @throws IOException em caso de falha.
     */
    public static FileHandlerOutputStream getFileHandlerOutputStream(String prefixo, InputStream inputStream)
            throws IOException {
        FileHandlerOutputStream fileHandler = null;

        // Null input returns null, and no temp name is reserved.
        if (inputStream != null) {
            fileHandler= new FileHandlerOutputStream(limite, prefixo, extensao);
            // The whole input is copied. It stays in memory up to limite bytes; above that it goes
            // to a temp file.
            try {
                IOUtils.copyLarge(inputStream, fileHandler);
            } catch (IOException e) {
                // A failed copy releases the handler and its temp file.
                fileHandler.closeQuietly();
                throw e;
            } finally {
                // The source is always closed. On success the handler is left open: the caller
                // owns it and must call closeQuietly to remove the file.
                IOUtils.closeQuietly(inputStream);
            }
        }

        return fileHandler;
    }

    /**
     * Verifica se {@link InputStream} esta aberto, validando o canal caso o mesmo exista.
     *
     * @param is
     * <p>
     * <li> {@link InputStream} a ser validado.
     * <li> Caso o mesmo seja uma das classes  {@link InputStream}, {@link FileInputStream}
     * @return true quando o canal do {@link InputStream} estiver aberto.
     */
    public static boolean isAberto(InputStream is) {
        if (is != null) {
            // Must come before the generic check, which knows only FileInputStream and
            // ByteArrayInputStream and would report false for this wrapper.
            if (is instanceof ResetFileInputStream) {
                return ((ResetFileInputStream) is).isAberto();
            }
            // Any other stream type reports false.
            return isInputStreamAberto(is);
        }
        return false;
    }

    /**
     * @return Diretório utilizado pela classe para atividades de Input/Output.
     * @throws IOException
     *             Erro ao verificar qual é o diretório temporário.
     */
    public static String getDiretorioTemporario() throws IOException {
        // Lookup order: the java.io.tmpdir property, the tmp variable, the temp variable, then the
        // directory of a probe temp file.
        String tmpPath = System.getProperty(JAVA_IO_TMPDIR);

        if (tmpPath == null) {
            // Detecta o env TMP
            tmpPath = System.getenv("tmp");
            if (tmpPath == null) {
                // Detecta o env TEMP
                tmpPath = System.getenv("temp");

                if (tmpPath == null) {
                    // Create a temp file
                    File tmpFile = File.createTempFile("baseio", ".xyz");

                    // Get temp file path
                    tmpPath = tmpFile.getPath().substring(0, tmpFile.getPath().lastIndexOf(BARRA_SO));

                    // Delete the temp file
                    tmpFile.delete();
                }
            }
        }

        // Sem o subdiretório próprio, usa o diretório temporário do sistema
        if (diretorioBRY == null) {
            return tmpPath + BARRA_SO;
        }

        // The result always ends in a separator, e.g. "/tmp" gives "/tmp/bry_temp/".
        return tmpPath + BARRA_SO + diretorioBRY;
    }

    /**
     * Cria um arquivo randômico com base no prefixo e sufixo informado.
     * @param prefixo o prefixo usado para a prefixo do arquivo (pode ser trocado
     *  pela configuração {@link #PREFIXO_PADRAO}).
     * @param extensao o extensao do arquivo (pode ser trocado pela configuração {@link #EXTENSAO_PADRAO}).
     * @return o arquivo temporário.
     */
    public static File getArquivoTemporario(final String prefixo, final String extensao) throws IOException {

        // Only builds a File object; nothing is created on disk here.
        File file = getArquivoTemporarioRandomico(prefixo,extensao);

        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            try {
                sm.checkWrite(file.getPath());
            } catch (AccessControlException e) {
                // The access denial is rethrown as a plain SecurityException with its own message.
                throw new SecurityException("Não é possivel criar o arquivo temporário!", e);
            }
        }
        // Registered before the file exists, so removal at exit applies if
        // DeferredFileOutputStream creates it later.
        file.deleteOnExit();
        return file;
    }


    /**
     * Verifica se o stream de arquivo ou de bytes está aberto.
     */
    private static boolean isInputStreamAberto(InputStream is) {
        if (is instanceof FileInputStream) {
            FileInputStream fis = (FileInputStream) is;

            if (fis.getChannel() != null) {
                return fis.getChannel().isOpen();
            } else {
                return false;
            }
        }
        // A ByteArrayInputStream is always open because closing it has no effect.
        return (is instanceof ByteArrayInputStream);
    }

    /**
     * Gera um novo InputStream a partir do {@link FileHandlerOutputStream}.
     * @param inputStream que será transferido para o disco.
     * @return InputStream de retorno
     */
    private static InputStream getInputStreamFromFileHandler(InputStream inputStream) {
        FileHandlerOutputStream fileHandler = null;
        try {
            // The source is consumed but not closed here, unlike getFileHandlerOutputStream.
            fileHandler = new FileHandlerOutputStream(limite, prefixo, extensao);
            IOUtils.copyLarge(inputStream, fileHandler);
            return fileHandler.getInputStream();
        } catch (IOException e) {
            // The partly read source cannot be handed back as re-readable, so the failure is
            // thrown and the half-filled handler is released.
            if (fileHandler != null) {
                fileHandler.closeQuietly();
            }
            throw new UncheckedIOException("Erro ao criar FileHandlerOutputStream para o stream de dados", e);
        }
    }


    /**
     * Gera um arquivo com nome aleatório no diretório temporário.
     */
    private static File getArquivoTemporarioRandomico(String prefixo, String extensao) throws IOException {

        String prefx = prefixo;
        // A prefix or extension that is blank after trimming is replaced by the configured
        // default.
        if (prefx == null || "".equals(prefx.trim())) {
            prefx = UteisIO.prefixo;
        }
        String ext = extensao;
        if (ext == null || "".equals(ext.trim())) {
            ext = UteisIO.extensao;
        }
        long n = random.nextLong();
        // Math.abs(Long.MIN_VALUE) stays negative, so that value maps to 0. The number then lies
        // in 0..Long.MAX_VALUE, e.g. "bry-" + "4821" + ".tmp".
        if (n == Long.MIN_VALUE) {
            n = 0; // corner case
        } else {
            n = Math.abs(n);
        }

        // The name is unique only by chance. Existence is not checked, and nothing is created.
        return new File(getDiretorioTemporario(), prefx + n + ext);
    }
}
