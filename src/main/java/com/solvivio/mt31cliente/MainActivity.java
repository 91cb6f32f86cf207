/*
 * Home screen that opens two sub-screens and shows what each returns in the resultado text.
 * Registration is started with request code 1. Origin/destination is started with code 2, but only
 * after fine-location permission (request 32) is granted and a GPS fix exists. A permission grant
 * calls abreOrigemDestino again, and onActivityResult picks the text format from the request code.
 */
package com.solvivio.mt31cliente;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
    public void abreCadastro(View view) {
        startActivityForResult(new Intent(this,Cadastro.class),1);
    }
    public void abreOrigemDestino(View view) {
        // Without the permission this only asks for it and returns. The view argument is never
        // read, which lets onRequestPermissionsResult pass null.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},32);
            return;
        }
        LocationManager lm=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
        // This returns the cached GPS fix without requesting a new one, so it is null until the
        // provider has produced a fix.
        Location local=lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if(local==null)
            Toast.makeText(this,"Localiza\u00e7\u00e3o ainda n\u00e3o conhecida",Toast.LENGTH_LONG).show();
        else {
            Intent intent=new Intent(this,OrigemDestino.class);
            // Double's default string form is used, so latitude -22.9 and longitude -47.06 give
            // "-22.9,-47.06".
            intent.putExtra("localizacao",local.getLatitude()+","+local.getLongitude());
            startActivityForResult(intent,2);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the first grant result is checked, which matches the single permission requested. A
        // denial does nothing.
        if(requestCode==32 && grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
            abreOrigemDestino(null);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result, or one with no data, leaves the text unchanged.
        if(resultCode==RESULT_OK && data!=null) {
            TextView resultado=(TextView)findViewById(R.id.resultado);
            // Any request code other than 1 is treated as the origin/destination reply. A missing
            // id shows as 0.
            if(requestCode==1)
                resultado.setText(data.getStringExtra("nome")+" (id "+data.getIntExtra("id",0)+")");
            else
                resultado.setText(data.getStringExtra("dados_local"));
        }
    }
}
