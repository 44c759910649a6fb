package br.com.seldetra.comuns.io;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Classe que especializa a classe {@link FilterInputStream}. <br>
 * A especialização permite reposicionar a leitura para o início, inclusive
 * após o fechamento da stream.
 */
public class ResetFileInputStream extends FilterInputStream {

    /**
     * Used to reopen the content when the current stream cannot be rewound. Only the protected
     * constructor sets it; the public ones leave it null.
     */
    private FileHandlerOutputStream fileHandlerOutputStream;
    /**
     * Arquivo informado no construtor, reaberto quando não há handler.
     */
    private File arquivo;
    /**
     * True from close until the next reset. Any read on a closed instance first rewinds.
     */
    private boolean fechado = false;

    public ResetFileInputStream(File file) throws FileNotFoundException {
        this(new FileInputStream(file));
        this.arquivo = file;
    }

    public ResetFileInputStream(FileInputStream in) {
        super(in);
    }

    public ResetFileInputStream(ByteArrayInputStream in) {
        super(in);
    }

    protected ResetFileInputStream(FileHandlerOutputStream fileHandlerOutputStream, InputStream is) {

        super(is);

        if (fileHandlerOutputStream == null) {
            throw new NullPointerException("FileHandlerOutputStream não pode ser nulo!");
        }

        this.fileHandlerOutputStream = fileHandlerOutputStream;
    }

    public FileHandlerOutputStream getFileHandlerOutputStream() {
        return fileHandlerOutputStream;
    }

    /**
     * A ByteArrayInputStream counts as always open because closing it has no effect. A
     * FileInputStream counts as open while its channel is open.
     */
    public boolean isAberto() {
        if (this.in != null) {
            if (! (in instanceof FileInputStream)) {
                return (in instanceof ByteArrayInputStream);
            }

            FileInputStream fis = (FileInputStream)in;
            if (fis.getChannel() != null) {
                return fis.getChannel().isOpen();
            }
        }
        return false;
    }

    @Override
    public void close() throws IOException {
        // Set before closing, so the next read rewinds even if super.close throws.
        this.fechado = true;
        super.close();
    }

    @Override
    public int read(byte[] b) throws IOException {
        if (this.fechado) {
            // A read after close starts again from the beginning, not from where reading stopped.
            this.reset();
        }

        return super.read(b);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (this.fechado) {
            this.reset();
        }

        return super.read(b, off, len);
    }

    @Override
    public int read() throws IOException {
        if (this.fechado) {
            this.reset();
        }

        return super.read();
    }

    @Override
    public boolean markSupported() {
    	// Files always rewind to byte 0. Other streams go back to their own mark, which is the
    	// start of a ByteArrayInputStream unless mark was called.
    	return true;
    }

    @Override
    public synchronized void reset() throws IOException {
        try {
            if (this.in instanceof FileInputStream) {
                FileInputStream fis = (FileInputStream) this.in;
                if (fis.getChannel().isOpen()) {
                    // An open file is rewound by seeking, keeping the same descriptor.
                    fis.getChannel().position(0);
                } else {
                    // A closed file cannot seek, so the stream is replaced by a fresh one from the
                    // handler or, without one, from the file given to the constructor.
                    this.in = fileHandlerOutputStream != null ? fileHandlerOutputStream.getInputStream()
                            : new FileInputStream(arquivo);
                }
            } else {
                this.in.reset();
            }
        } catch (IOException e) {
            // Any I/O failure while rewinding falls back to a fresh stream from the handler. Without
            // one, the failure is passed on.
            if (fileHandlerOutputStream == null) {
                throw e;
            }
            this.in = fileHandlerOutputStream.getInputStream();
        }

        this.fechado = false;
    }

}
