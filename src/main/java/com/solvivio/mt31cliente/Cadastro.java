/*
 * A registration screen collects area code, phone, name, an optional e-mail and an optional photo,
 * then registers them with a server over a socket. It returns the server-assigned id and the first
 * name to the calling activity. The photo is picked from the camera or the gallery through
 * startActivityForResult and lands in the shared bMap field. The gallery path may first need a
 * permission request that resumes in onRequestPermissionsResult. The OK flow is okCad, then
 * valido, then TarefaCad; only after TarefaCad gets a nonzero id does it start TarefaEnviaFoto,
 * because the photo upload needs that id.
 */
package com.solvivio.mt31cliente;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.NoSuchElementException;
import java.util.Scanner;

public class Cadastro extends AppCompatActivity {
    /**
     * Host for both socket tasks; registration uses port 3131 and the photo upload uses port 3134.
     */
    private String server="servidor.example";
    private EditText ddd,tel,nome,email;
    private ImageView foto;
    /**
     * Null means no photo chosen. The picker callbacks set it, the Cancel dialog item clears it,
     * and TarefaCad.onPostExecute and TarefaEnviaFoto read it.
     */
    private Bitmap bMap=null;
    private TextView tv_foto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cadastro);
        ddd=(EditText)findViewById(R.id.ddd);
        tel=(EditText)findViewById(R.id.tel);
        nome=(EditText)findViewById(R.id.nome);
        nome.requestFocus();
        email=(EditText)findViewById(R.id.email);
        foto=(ImageView) findViewById(R.id.foto);
        tv_foto=(TextView)findViewById(R.id.tv_foto);
        // Makes the e-mail field act as a hint: the grey "(opcional)" text is real field content,
        // so okCad and valido must compare against that exact sentinel.
        email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    // Text is cleared only when it is exactly the sentinel, so an address the user
                    // typed survives refocusing.
                    if(email.getText().toString().equals("(opcional)"))
                        email.setText("");
                    email.setTextColor(Color.BLACK);
                }
                else {
                    // The sentinel is restored only on an empty field; lowercasing in okCad leaves
                    // "(opcional)" unchanged, so the later comparisons still match it.
                    if(email.getText().toString().length()==0) {
                        email.setTextColor(Color.parseColor("#808080"));
                        email.setText("(opcional)");
                    }
                }
            }
        });
    }
    public void getImage(View view) {
        selectOrigem();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch(requestCode) {
            // 31 is the request code passed in readPermissao; a grant reopens the gallery, while a
            // denial or empty result does nothing.
            case 31:
            {
                if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
                {
                    galeriaIntent();
                }
                return;
            }
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker or missing data leaves the current photo untouched.
        if(resultCode==RESULT_OK && data!=null)
            switch(requestCode) {
                case 3134:
                    pegaGaleria(data);
                    break;
                case 3135:
                    pegaCamera(data);
                    break;
            }
    }
    public void pegaGaleria(Intent data) {
        try {
            // If loading throws, the method returns before the assignment, so any previous photo
            // stays in bMap.
            bMap=MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(),data.getData());
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // Landscape images are rotated 270 degrees so they become portrait, e.g. 4000x3000 becomes
        // 3000x4000, close to the 150x200 upload shape.
        if(bMap.getWidth()>bMap.getHeight()) {
            Matrix matrix = new Matrix();
            matrix.postRotate(270);
            bMap=Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(), bMap.getHeight(), matrix, true);
        }
        tv_foto.setVisibility(View.INVISIBLE);
        foto.setImageBitmap(bMap);
    }
    public void pegaCamera(Intent data) {
        Bundle extras = data.getExtras();
        // Without an output URI the capture intent returns only a small thumbnail in the "data"
        // extra; it is not rotated like gallery images.
        bMap = (Bitmap) extras.get("data");
        tv_foto.setVisibility(View.INVISIBLE);
        foto.setImageBitmap(bMap);
    }
    public void selectOrigem() {
        final CharSequence[] items={"Tirar Foto","Escolher da Galeria","Cancel"};
        AlertDialog.Builder alertBuilder=new AlertDialog.Builder(this);
        alertBuilder.setTitle("Adicionar Foto").setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which)
                {
                    case 0:
                        cameraIntent();
                        break;
                    case 1:
                        // When permission is missing, readPermissao returns false after requesting
                        // it, and the gallery opens later from onRequestPermissionsResult instead.
                        if(readPermissao())
                            galeriaIntent();
                        break;
                    // The third item discards the photo and shows the placeholder label again.
                    case 2:
                        bMap=null;
                        foto.setImageBitmap(bMap);
                        tv_foto.setVisibility(View.VISIBLE);
                        dialog.cancel();
                        break;
                }
            }
        });
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }
    public void cameraIntent() {
        Intent intent=new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent,3135);
    }
    /**
     * Returns true only if permission is already granted; the request itself is asynchronous, so a
     * false return means "wait for the callback".
     */
    public boolean readPermissao() {
        boolean permitido=false;
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},31);
        else
            permitido=true;
        return permitido;
    }
    public void galeriaIntent() {
        Intent intent=new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, 3134);
    }
    public void cancelouCad(View view) {
        Intent intent=new Intent();
        setResult(RESULT_CANCELED,intent);
        this.finish();
    }
    public void okCad(View view) {
        // Lowercased before validation because the e-mail pattern accepts only lowercase letters.
        String email_min=email.getText().toString().toLowerCase();
        if(valido(ddd.getText().toString(),tel.getText().toString(),nome.getText().toString(),email_min)) {
            // Builds "ddd;tel;nome;email;" with an empty e-mail field when the sentinel is
            // present, e.g. "11;912345678;Ana Souza;;".
            String msgSend=ddd.getText().toString()+";";
            msgSend+=tel.getText().toString()+";";
            msgSend+=nome.getText().toString()+";";
            if(email_min.equals("(opcional)"))
                msgSend+=";";
            else
                msgSend+=email_min+";";
            TarefaCad taskCad = new TarefaCad();
            taskCad.execute(msgSend);
        }
    }
    /**
     * Checks run in order and only the first failing rule shows a toast; true is returned only
     * when every check passes.
     */
    public boolean valido(String ddd,String tel,String nome,String email) {
        boolean valido=false;
        // Only lengths are checked here; the phone is accepted at 8 or 9 characters, e.g. 7 or 10
        // fail.
        if(ddd.length()==0 || tel.length()==0 || nome.length()==0)
            Toast.makeText(this,"N\u00e3o pode deixar os campos n\u00e3o opcionais em branco",Toast.LENGTH_LONG).show();
        else {
            if(ddd.length()!=2)
                Toast.makeText(this,"DDD deve conter 2 digitos",Toast.LENGTH_LONG).show();
            else {
                if(tel.length()<8 || tel.length()>9)
                    Toast.makeText(this,"Telefone deve conter 8 ou 9 digitos",Toast.LENGTH_LONG).show();
                else {
                    // \p{L} accepts letters of any script plus spaces, so digits and punctuation
                    // are rejected.
                    if(!nome.matches("[\\p{L} ]+"))
                        Toast.makeText(this,"Nome possui caracteres inv\u00e1lidos",Toast.LENGTH_LONG).show();
                    else {
                        if(!email.equals("(opcional)") && email.length()>0 &&
                          !email.matches("^[a-z0-9_]([a-z0-9_\\.\\-]+)?@[a-z0-9_]+\\.[a-z]{2,3}(\\.[a-z]{2})?"))
                            Toast.makeText(this,"E-mail inv\u00e1lido",Toast.LENGTH_LONG).show();
                        else
                            valido=true;
                    }
                }
            }
        }
        return valido;
    }
    /**
     * Upload protocol: a header line "cli;1;<id>;<byteCount>;", then wait for an "ok" line, then
     * the raw JPEG bytes, then read one confirmation line.
     */
    private class TarefaEnviaFoto extends AsyncTask<Integer,Void,String> {
        @Override
        protected String doInBackground(Integer...params) {
            Socket socket=null;
            Scanner in=null;
            PrintWriter out=null;
            DataOutputStream dos=null;
            String cod=null,cod2=null;
            try {
                socket=new Socket(server,3134);
                in=new Scanner(socket.getInputStream());
                out=new PrintWriter(socket.getOutputStream(),true);
                dos=new DataOutputStream(socket.getOutputStream());
                ByteArrayOutputStream bos=new ByteArrayOutputStream();
                String msgSend;
                // The image is scaled to exactly 150x200, ignoring aspect ratio. It is compressed
                // into memory first so its byte count is known before the header is sent.
                Bitmap res_bMap=Bitmap.createScaledBitmap(bMap,150,200,false);    // reduz o tamanho para 150x200
                res_bMap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                msgSend="cli;1;";
                msgSend+=params[0]+";";
                msgSend+=bos.size()+";";
                out.println(msgSend);
                // If the server closes early, nextLine throws NoSuchElementException; it is
                // caught, cod2 stays null and the error toast follows.
                cod=in.nextLine();
                if(cod!=null)
                    if(cod.equals("ok")) {
                        // The PrintWriter auto-flushes on println, so the header is on the wire
                        // before these bytes written through the second wrapper of the same
                        // stream.
                        dos.write(bos.toByteArray());
                        dos.flush();
                        cod2 = in.nextLine();
                    }
                bos.close();
            } catch(IOException | NoSuchElementException e) {
                e.printStackTrace();
            } finally {
                try {
                    if(dos!=null)
                        dos.close();
                    if(out!=null)
                        out.close();
                    if(in!=null)
                        in.close();
                    if(socket!=null)
                        socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Only the final confirmation is returned; it is null whenever any earlier step failed
            // or the server did not answer "ok".
            return cod2;
        }
        @Override
        protected void onPostExecute(String cod) {
            // A reply other than "ok", or none at all, produces the same error toast.
            if(cod!=null){
                if(cod.equals("ok"))
                    Toast.makeText(getBaseContext(),"Foto Enviada",Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(getBaseContext(),"Erro no envio da foto",Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(getBaseContext(),"Erro no envio da foto",Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Registers the record by sending "cli;0;" followed by the record from okCad, and reads back
     * an integer id.
     */
    private class TarefaCad extends AsyncTask<String,Void,Integer> {
        @Override
        protected Integer doInBackground(String... params) {
            Socket socket=null;
            PrintWriter out=null;
            Scanner in=null;
            String msgSend=null;
            // 0 is the failure value: it remains if connecting fails or the reply is not an
            // integer, since InputMismatchException is a NoSuchElementException.
            int id=0;
            try {
                msgSend="cli;0;";
                socket=new Socket(server,3131);
                out=new PrintWriter(socket.getOutputStream(),true);
                in=new Scanner(socket.getInputStream());
                msgSend+=params[0];
                out.println(msgSend);
                id=in.nextInt();
            } catch(IOException | NoSuchElementException e) {
                e.printStackTrace();
            } finally {
                try {
                    if(in!=null)
                        in.close();
                    if(out!=null)
                        out.close();
                    if(socket!=null)
                        socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return id;
        }
        @Override
        protected void onPostExecute(Integer id) {
            // The photo upload starts here because it needs the id. The activity then finishes
            // without waiting, so the upload toast appears after this screen is gone.
            if(id!=0) {
                if(bMap!=null) {
                    TarefaEnviaFoto taskenvF = new TarefaEnviaFoto();
                    taskenvF.execute(id);
                }
                Intent intent = new Intent();
                // The first name is the text before the first space, e.g. "Ana Souza" gives "Ana";
                // a name without a space is used whole.
                int fim = nome.getText().toString().indexOf(' ');
                String pNome;
                if(fim < 0)
                    pNome=nome.getText().toString();
                else
                    pNome=nome.getText().toString().substring(0, fim);
                intent.putExtra("nome",pNome);
                intent.putExtra("id", id);
                setResult(RESULT_OK, intent);
                finish();
            }
            else {
                // Failure returns RESULT_CANCELED with no extras, the same result the cancel
                // button gives.
                Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        }
    }
}
