/*
 * Reads the file named on the command line twice through a resettable stream and prints both byte
 * counts. It then copies the file into a FileHandlerOutputStream, which keeps the content in
 * memory or in a temporary file, and reports which one it used. Next it prints the content type
 * that a DataHandler reports for the handler's stream. Last, it closes the handler and checks
 * whether the temporary file was removed.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;

import javax.activation.DataHandler;

import org.apache.commons.io.IOUtils;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.comuns.io.InputStreamDataSource;
import br.com.seldetra.comuns.io.UteisIO;

/**
 * Exemplo de uso da biblioteca sobre o arquivo informado na linha de comando.
 */
public class Exemplo {

    public static void main(String[] args) throws Exception {
        // A missing first argument fails here with ArrayIndexOutOfBoundsException.
        File arquivo = new File(args[0]);

        // Um stream sem suporte a reset passa a ser lido duas vezes.
        InputStream reinicializavel = UteisIO.getInputStreamReinicializavel(Files.newInputStream(arquivo.toPath()));
        long primeira = IOUtils.toByteArray(reinicializavel).length;
        // Without this reset the stream is exhausted and the second count would be 0 instead of
        // matching the first.
        reinicializavel.reset();
        long segunda = IOUtils.toByteArray(reinicializavel).length;
        reinicializavel.close();
        System.out.println("Lido duas vezes: " + primeira + " e " + segunda + " bytes");

        FileHandlerOutputStream handler = UteisIO.getFileHandlerOutputStream(new FileInputStream(arquivo));
        File temporario = handler.getFile();
        if (handler.isInMemory()) {
            System.out.println("Conteúdo mantido em memória");
        } else {
            System.out.println("Conteúdo em disco: " + temporario + " (" + temporario.length() + " bytes)");
        }

        DataHandler dataHandler = new DataHandler(new InputStreamDataSource(handler.getInputStream()));
        System.out.println("Tipo do conteúdo: " + dataHandler.getContentType());
        dataHandler.getInputStream().close();

        // Per the handler tests, this deletes the temporary file and does not throw if called
        // twice.
        handler.closeQuietly();
        System.out.println("Arquivo temporário apagado: " + !temporario.exists());
    }
}
