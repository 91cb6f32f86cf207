/*
 * Robolectric tests of the Cadastro registration screen: validation toasts, cancelling, picking or
 * removing a photo, and the network exchange on local ports 3131 (client data) and 3134 (photo).
 * JUnit builds a new instance per test, so each test gets a freshly set-up activity from the field
 * initializers. preencheEClicaOk routes AsyncTasks through a paused executor. It alternates
 * between running queued tasks and idling the main looper, so background work and its main-thread
 * follow-ups finish before the assertions. Tests that start the server process rely on
 * paraServidor to kill it afterwards. Others script one reply per port with respondeUmaVez.
 */
package com.solvivio.mt31cliente;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Scanner;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows=CadastroTest.MediaStoreDoTeste.class)
public class CadastroTest {
    // The platform's getBitmap reads the picked image through the content resolver; Robolectric's answers a fixed 100x100.
    @Implements(MediaStore.Images.Media.class)
    public static class MediaStoreDoTeste {
        /**
         * The gallery test registers PNG bytes for a content Uri, and this decodes them, so the
         * picked image's real size reaches the screen.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr,Uri url) throws IOException {
            return BitmapFactory.decodeStream(cr.openInputStream(url));
        }
    }

    private final Cadastro cadastro=Robolectric.buildActivity(Cadastro.class).setup().get();
    private final ShadowActivity tela=shadowOf(cadastro);
    /**
     * The executor holds every AsyncTask submitted after overrideExecutor until runAll is called.
     */
    private final PausedExecutorService executor=new PausedExecutorService();
    private Process servidor;

    // Starts the server stand-in as the README does; stubs/hosts points servidor.example here.
    private void iniciaServidor() throws Exception {
        // The server source file is run with the test's own JVM, saving photos under target/fotos
        // and appending all output to target/servidor.log.
        servidor=new ProcessBuilder(System.getProperty("java.home")+"/bin/java","stubs/Servidor.java","target/fotos")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/servidor.log"))).start();
        // This polls port 3134 every 200 ms. After the connect attempt at i=151 fails, it
        // rethrows, which is roughly 30 seconds of waiting.
        for(int i=0;;i++) {
            // A successful connect means the server is listening, and the socket is closed at
            // once. The server reads end-of-stream for this connection and moves on.
            try(Socket socket=new Socket("localhost",3134)) {
                return;
            } catch(IOException e) {
                if(i>150)
                    throw e;
                Thread.sleep(200);
            }
        }
    }

    // A server that reads one line, answers it with resposta, or closes without answering when it is null.
    private void respondeUmaVez(int porta,String resposta) throws IOException {
        // The port is bound on the calling thread before returning, so a client connecting right
        // after this call is not refused while the thread starts up.
        ServerSocket servidor=new ServerSocket(porta);
        new Thread(() -> {
            // Both sockets close after one exchange, so each call serves exactly one connection.
            try(ServerSocket s=servidor;Socket socket=s.accept()) {
                new Scanner(socket.getInputStream()).nextLine();
                if(resposta!=null)
                    new PrintWriter(socket.getOutputStream(),true).println(resposta);
            } catch(IOException e) {
                e.printStackTrace();
            }
        }).start();
    }

    @After
    public void paraServidor() throws Exception {
        // Only tests that called iniciaServidor have a process. waitFor makes sure its ports are
        // released before the next test binds them.
        if(servidor!=null) {
            servidor.destroy();
            servidor.waitFor();
        }
    }

    private void preencheEClicaOk(String ddd,String tel,String nome,String email) {
        ((EditText)cadastro.findViewById(R.id.ddd)).setText(ddd);
        ((EditText)cadastro.findViewById(R.id.tel)).setText(tel);
        ((EditText)cadastro.findViewById(R.id.nome)).setText(nome);
        ((EditText)cadastro.findViewById(R.id.email)).setText(email);
        ShadowPausedAsyncTask.overrideExecutor(executor);
        cadastro.findViewById(R.id.bt_ok).performClick();
        // runAll returns how many tasks ran. Idling after each round lets onPostExecute run and
        // queue further tasks, and the loop ends on the first round that runs none.
        while(executor.runAll()>0)
            shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Per the assertions, item 0 is the camera (request 3135), item 1 is the gallery (permission
     * 31, then request 3134), and item 2 removes the photo.
     */
    private ShadowActivity.IntentForResult escolhe(int item) {
        cadastro.findViewById(R.id.foto).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return tela.getNextStartedActivityForResult();
    }

    private Bitmap fotoDaTela() {
        return ((BitmapDrawable)((ImageView)cadastro.findViewById(R.id.foto)).getDrawable()).getBitmap();
    }

    @Test
    public void cancelarTerminaSemResultado() {
        cadastro.findViewById(R.id.bt_cancelar).performClick();
        assertTrue(cadastro.isFinishing());
        assertEquals(Activity.RESULT_CANCELED,tela.getResultCode());
    }

    @Test
    public void camposInvalidosMostramAviso() {
        // Each row holds ddd, tel, nome and email, then the expected toast. Only one field breaks
        // a rule per row, and "(opcional)" as email is treated as blank.
        String[][] casos={
            {"","991234567","Ana","(opcional)","N\u00e3o pode deixar os campos n\u00e3o opcionais em branco"},
            {"1","991234567","Ana","(opcional)","DDD deve conter 2 digitos"},
            {"19","1234567","Ana","(opcional)","Telefone deve conter 8 ou 9 digitos"},
            {"19","991234567","Ana2","(opcional)","Nome possui caracteres inv\u00e1lidos"},
            {"19","991234567","Ana","ana@x","E-mail inv\u00e1lido"}};
        for(String[] caso:casos) {
            preencheEClicaOk(caso[0],caso[1],caso[2],caso[3]);
            assertEquals(caso[4],ShadowToast.getTextOfLatestToast());
            // The screen stays open after each rejection, so the next row reuses the same
            // activity.
            assertFalse(cadastro.isFinishing());
        }
    }

    @Test
    public void cadastroDevolveIdEPrimeiroNome() throws Exception {
        iniciaServidor();
        // The expected reply keeps only the first word of the name. Mixed-case email is accepted,
        // and a positive id comes from the server, which numbers clients from 1.
        preencheEClicaOk("19","991234567","Ana Maria","Ana@Exemplo.com");
        assertEquals(Activity.RESULT_OK,tela.getResultCode());
        assertEquals("Ana",tela.getResultIntent().getStringExtra("nome"));
        assertTrue(tela.getResultIntent().getIntExtra("id",0)>0);
    }

    @Test
    public void semServidorTerminaCancelado() {
        // No server is listening here, so the failed connection is expected to finish the screen
        // as cancelled.
        preencheEClicaOk("19","991234567","Ana","(opcional)");
        assertTrue(cadastro.isFinishing());
        assertEquals(Activity.RESULT_CANCELED,tela.getResultCode());
    }

    @Test
    public void respostaQueFaltaOuNaoENumeroMostraErro() throws Exception {
        // A 300x400 camera bitmap is preloaded so that registration goes on to upload a photo.
        cadastro.onActivityResult(3135,Activity.RESULT_OK,new Intent().putExtra("data",Bitmap.createBitmap(300,400,Bitmap.Config.ARGB_8888)));
        respondeUmaVez(3131,"5");
        // The photo port reads the request line and closes without answering, which the screen
        // reports as a failed photo upload.
        respondeUmaVez(3134,null);
        preencheEClicaOk("19","991234567","Ana","(opcional)");
        assertEquals("Erro no envio da foto",ShadowToast.getTextOfLatestToast());
        // A non-numeric id reply ends the screen cancelled. The photo port from the first round
        // has already closed and is not needed.
        respondeUmaVez(3131,"erro");
        preencheEClicaOk("19","991234567","Ana","(opcional)");
        assertEquals(Activity.RESULT_CANCELED,tela.getResultCode());
    }

    @Test
    public void fotoDaCameraDaGaleriaECancelada() {
        // A file Uri that does not exist leaves the "no photo" label visible.
        cadastro.onActivityResult(3134,Activity.RESULT_OK,new Intent().setData(Uri.fromFile(new File("target/apagada.jpg"))));
        assertEquals(View.VISIBLE,cadastro.findViewById(R.id.tv_foto).getVisibility());
        ShadowActivity.IntentForResult camera=escolhe(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE,camera.intent.getAction());
        assertEquals(3135,camera.requestCode);
        // The camera returns its picture in the "data" extra. Showing it hides the label as
        // INVISIBLE.
        tela.receiveResult(camera.intent,Activity.RESULT_OK,new Intent().putExtra("data",Bitmap.createBitmap(30,40,Bitmap.Config.ARGB_8888)));
        assertEquals(30,fotoDaTela().getWidth());
        assertEquals(View.INVISIBLE,cadastro.findViewById(R.id.tv_foto).getVisibility());

        escolhe(1);
        ShadowActivity.PermissionsRequest pedido=tela.getLastRequestedPermission();
        assertEquals(31,pedido.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},pedido.requestedPermissions);
        cadastro.onRequestPermissionsResult(31,pedido.requestedPermissions,new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult galeria=tela.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT,galeria.intent.getAction());
        assertEquals("image/*",galeria.intent.getType());
        assertEquals(3134,galeria.requestCode);
        Uri imagem=Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png=new ByteArrayOutputStream();
        Bitmap.createBitmap(40,20,Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG,100,png);
        shadowOf(cadastro.getContentResolver()).registerInputStream(imagem,new ByteArrayInputStream(png.toByteArray()));
        tela.receiveResult(galeria.intent,Activity.RESULT_OK,new Intent().setData(imagem));
        // The 40x20 bitmap is expected on screen as 20 wide and 40 tall.
        assertEquals(20,fotoDaTela().getWidth());
        assertEquals(40,fotoDaTela().getHeight());

        // Removing the photo leaves a BitmapDrawable with a null bitmap and shows the label again.
        escolhe(2);
        assertNull(fotoDaTela());
        assertEquals(View.VISIBLE,cadastro.findViewById(R.id.tv_foto).getVisibility());
    }

    @Test
    public void fotoChegaAoServidorDepoisDoCadastro() throws Exception {
        iniciaServidor();
        cadastro.onActivityResult(3135,Activity.RESULT_OK,new Intent().putExtra("data",Bitmap.createBitmap(300,400,Bitmap.Config.ARGB_8888)));
        preencheEClicaOk("19","991234567","Ana","(opcional)");
        // The returned id names the file the server wrote, target/fotos/<id>.jpg.
        int id=tela.getResultIntent().getIntExtra("id",0);
        byte[] jpeg=Files.readAllBytes(new File("target/fotos",id+".jpg").toPath());
        // FF D8 is the JPEG start-of-image marker, showing the bitmap was uploaded as JPEG data.
        assertEquals((byte)0xFF,jpeg[0]);
        assertEquals((byte)0xD8,jpeg[1]);
        assertEquals("Foto Enviada",ShadowToast.getTextOfLatestToast());
    }
}
