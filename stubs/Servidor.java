// Stand-in for the company's server that the Cadastro screen talks to (host "servidor.example"),
// written from the app's calls alone; not the real server. Run: java stubs/Servidor.java [photo folder]
// Port 3131: "cli;0;DDD;TEL;NOME;EMAIL;" -> keeps the client, answers its new id (0 means failure).
// Port 3134: "cli;1;ID;SIZE;" -> "ok" when it holds ID, then SIZE bytes of JPEG kept as ID.jpg -> "ok".

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Servidor {
    private static final Map<Integer,String> clientes=new ConcurrentHashMap<>();
    private static File pasta;

    public static void main(String[] args) throws IOException {
        pasta=new File(args.length>0 ? args[0] : "fotos");
        pasta.mkdirs();
        ServerSocket cad=new ServerSocket(3131);
        ServerSocket foto=new ServerSocket(3134);
        new Thread(() -> serve(cad,false)).start();
        new Thread(() -> serve(foto,true)).start();
        System.out.println("Servidor nas portas 3131 e 3134, fotos em "+pasta.getAbsolutePath());
    }

    private static void serve(ServerSocket servidor,boolean foto) {
        while(true) {
            try(Socket socket=servidor.accept()) {
                DataInputStream in=new DataInputStream(socket.getInputStream());
                PrintWriter out=new PrintWriter(socket.getOutputStream(),true);
                String linha=leLinha(in);
                if(linha==null)
                    continue;
                if(foto)
                    recebeFoto(linha,in,out);
                else
                    out.println(cadastra(linha));
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static synchronized int cadastra(String linha) {
        String[] campos=linha.split(";",-1);
        if(campos.length<6 || !linha.startsWith("cli;0;"))
            return 0;
        int id=clientes.size()+1;
        clientes.put(id,String.join(";",campos[2],campos[3],campos[4],campos[5]));
        System.out.println("Cliente "+id+": "+clientes.get(id));
        return id;
    }

    private static void recebeFoto(String linha,DataInputStream in,PrintWriter out) throws IOException {
        if(!linha.matches("cli;1;\\d{1,9};\\d{1,8};"))
            return;
        String[] campos=linha.split(";");
        int id=Integer.parseInt(campos[2]);
        if(!clientes.containsKey(id)) {
            out.println("erro");
            return;
        }
        out.println("ok");
        byte[] jpeg=new byte[Integer.parseInt(campos[3])];
        in.readFully(jpeg);
        File arquivo=new File(pasta,id+".jpg");
        Files.write(arquivo.toPath(),jpeg);
        System.out.println("Foto do cliente "+id+": "+arquivo+" ("+jpeg.length+" bytes)");
        out.println("ok");
    }

    // Reads up to '\n' byte by byte, so that the photo's bytes after the line stay in the stream.
    private static String leLinha(DataInputStream in) throws IOException {
        ByteArrayOutputStream linha=new ByteArrayOutputStream();
        for(int b=in.read();b!='\n';b=in.read()) {
            if(b<0)
                return null;
            linha.write(b);
        }
        return linha.toString(StandardCharsets.UTF_8).replace("\r","");
    }
}
