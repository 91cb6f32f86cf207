/*
 * An origin/destination address form receives a "lat,lng" string and reverse-geocodes it in the
 * background. The result prefills the origin street, district and city, copies the city into the
 * destination city, and stores the state in uf. okOD validates the form and returns every field as
 * one semicolon-separated string in the "dados_local" extra. The number and reference fields use
 * the same "(opcional)" placeholder technique as the registration screen.
 */
package com.solvivio.mt31cliente;

import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class OrigemDestino extends AppCompatActivity {
    /**
     * Parsed in onCreate and read by doRevGeo on the background thread.
     */
    private Double latitude,longitude;
    /**
     * Stays empty until geocoding succeeds; it is the last field of dados_local, so that field is
     * empty if geocoding failed or has not finished.
     */
    private String uf="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_origem_destino);
        // Expects "lat,lng", e.g. "-23.5,-46.6" gives latitude -23.5 and longitude -46.6; split at
        // the first comma.
        String localizacao=(String)getIntent().getExtras().get("localizacao");
        latitude=Double.parseDouble(localizacao.substring(0,localizacao.indexOf(',')));
        longitude=Double.parseDouble(localizacao.substring(localizacao.indexOf(',')+1,localizacao.length()));
        // Results arrive asynchronously, so text typed into the prefilled fields before then is
        // overwritten.
        TarefaRevGeo taskRG=new TarefaRevGeo();
        taskRG.execute();
        ((EditText)findViewById(R.id.log_des)).requestFocus();
        final EditText referencia=(EditText)findViewById(R.id.referencia);
        referencia.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    if(referencia.getText().toString().equals("(opcional)"))
                        referencia.setText("");
                    referencia.setTextColor(Color.BLACK);
                }
                else {
                    if(referencia.getText().toString().length()==0) {
                        referencia.setTextColor(Color.parseColor("#808080"));
                        referencia.setText("(opcional)");
                    }
                }
            }
        });
        final EditText num=(EditText)findViewById(R.id.num);
        num.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    if(num.getText().toString().equals("(opcional)"))
                        num.setText("");
                    num.setTextColor(Color.BLACK);
                }
                else {
                    if(num.getText().toString().length()==0) {
                        num.setTextColor(Color.parseColor("#808080"));
                        num.setText("(opcional)");
                    }
                }
            }
        });
    }
    public void cancelOD(View view) {
        Intent intent=new Intent();
        setResult(RESULT_CANCELED,intent);
        this.finish();
    }
    public void okOD(View view) {
        EditText logradouro=(EditText)findViewById(R.id.logradouro);
        EditText num=(EditText)findViewById(R.id.num);
        EditText bairro=(EditText)findViewById(R.id.bairro);
        EditText municipio=(EditText)findViewById(R.id.municipio);
        EditText referencia=(EditText)findViewById(R.id.referencia);
        EditText log_des=(EditText)findViewById(R.id.log_des);
        EditText bairro_des=(EditText)findViewById(R.id.bairro_des);
        EditText municipio_des=(EditText)findViewById(R.id.municipio_des);
        // The number is parsed as a double: 999999 passes and 1000000 is rejected. The sentinel
        // and empty text skip parsing.
        if(!num.getText().toString().equals("(opcional)") && num.getText().toString().length()>0 &&
                Double.parseDouble(num.getText().toString())>999999)
            Toast.makeText(this,"N\u00famero muito grande",Toast.LENGTH_LONG).show();
        else {
            // The reference and number fields are the optional ones; the other six must be
            // non-empty.
            if(logradouro.getText().toString().length() == 0 || bairro.getText().toString().length() == 0
                    || municipio.getText().toString().length() == 0 || log_des.getText().toString().length() == 0
                    || bairro_des.getText().toString().length() == 0 || municipio_des.getText().toString().length() == 0)
                Toast.makeText(this, "N\u00e3o pode deixar os campos n\u00e3o opcionais em branco", Toast.LENGTH_LONG).show();
            else {
                String dados_local;
                // ';' and '|' become ',' so user text cannot add field separators. The output is
                // nine fields, each followed by ';':
                // street;number;district;city;reference;destStreet;destDistrict;destCity;uf;
                dados_local = logradouro.getText().toString().replaceAll("[;|]", ",") + ";";
                if (num.getText().toString().equals("(opcional)"))
                    dados_local += ";";
                else
                    dados_local += num.getText().toString() + ";";
                // Only the origin district and city are trimmed; the other fields keep surrounding
                // spaces.
                dados_local += bairro.getText().toString().replaceAll("[;|]", ",").trim() + ";";
                dados_local += municipio.getText().toString().replaceAll("[;|]", ",").trim() + ";";
                if (referencia.getText().toString().equals("(opcional)"))
                    dados_local += ";";
                else
                    dados_local += referencia.getText().toString().replaceAll("[;|]", ",") + ";";
                dados_local += log_des.getText().toString().replaceAll("[;|]", ",") + ";";
                dados_local += bairro_des.getText().toString().replaceAll("[;|]", ",") + ";";
                dados_local += municipio_des.getText().toString().replaceAll("[;|]", ",") + ";";
                dados_local += uf + ";";
                Intent intent = new Intent();
                intent.putExtra("dados_local",dados_local);
                setResult(RESULT_OK,intent);
                finish();
            }
        }
    }
    /**
     * Uses the first geocoder match and joins street, sub-locality, locality and admin area with
     * ';', turning null parts into empty strings. Returns null when there is no match or the
     * lookup throws IOException.
     */
    public String doRevGeo(){
        String s=null;
        // Geocoder lookups block, which is why this runs from doInBackground.
        Geocoder geocoder=new Geocoder(this, Locale.getDefault());
        try {
            List<Address> addressList=geocoder.getFromLocation(latitude,longitude,1);
            if(addressList!=null && addressList.size()>0) {
                Address address=addressList.get(0);
                String endereco=address.getThoroughfare();
                String bairro=address.getSubLocality();
                String municipio=address.getLocality();
                String uf=address.getAdminArea();
                s=(endereco!=null?endereco:"")+";"+(bairro!=null?bairro:"")+";"+(municipio!=null?municipio:"")+";"+(uf!=null?uf:"");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return s;
    }
    private class TarefaRevGeo extends AsyncTask<Void,Void,String>{
        @Override
        protected String doInBackground(Void...params){
            return doRevGeo();
        }
        @Override
        protected void onPostExecute(String result){
            // Walks the three separators, e.g. "Rua A;Centro;Cidade;Estado" sets street "Rua A",
            // district "Centro", both city fields "Cidade" and uf "Estado".
            if(result!=null) {
                EditText logradouro=(EditText)findViewById(R.id.logradouro);
                int ini=0,fim=result.indexOf(';');
                logradouro.setText(result.substring(ini,fim));
                EditText bairro=(EditText)findViewById(R.id.bairro);
                ini=fim+1;
                fim=result.indexOf(';',ini);
                bairro.setText(result.substring(ini,fim));
                EditText municipio=(EditText)findViewById(R.id.municipio);
                EditText municipio_des=(EditText)findViewById(R.id.municipio_des);
                ini=fim+1;
                fim=result.indexOf(';',ini);
                municipio.setText(result.substring(ini,fim));
                // The destination city defaults to the origin city.
                municipio_des.setText(result.substring(ini,fim));
                ini=fim+1;
                uf=result.substring(ini,result.length());
            }
        }
    }
}
