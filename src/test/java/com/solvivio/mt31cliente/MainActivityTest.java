/*
 * A single Robolectric test walks MainActivity through both buttons. The registration reply is
 * shown as "name (id N)". The location button first only requests permission 32. Once permission
 * is granted but no GPS fix exists, it only shows a toast. With a fix it starts OrigemDestino with
 * a "lat,lon" extra and displays the returned dados_local unchanged.
 */
package com.solvivio.mt31cliente;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void abreAsDuasTelasEMostraOQueDevolvem() {
        MainActivity main=Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity tela=shadowOf(main);
        TextView resultado=(TextView)main.findViewById(R.id.resultado);

        main.findViewById(R.id.bt_cadastro).performClick();
        ShadowActivity.IntentForResult cadastro=tela.getNextStartedActivityForResult();
        assertEquals(Cadastro.class.getName(),cadastro.intent.getComponent().getClassName());
        // Name "Ana" and id 7 are formatted by onActivityResult as "Ana (id 7)".
        tela.receiveResult(cadastro.intent,Activity.RESULT_OK,new Intent().putExtra("nome","Ana").putExtra("id",7));
        assertEquals("Ana (id 7)",resultado.getText().toString());

        main.findViewById(R.id.bt_origem_destino).performClick();
        // Nothing is granted yet, so the click only requests permission and starts no activity.
        assertEquals(32,tela.getLastRequestedPermission().requestCode);
        // grantPermissions makes the later checkSelfPermission pass. Calling
        // onRequestPermissionsResult directly then reruns abreOrigemDestino, which finds no
        // last-known fix.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main.onRequestPermissionsResult(32,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Localiza\u00e7\u00e3o ainda n\u00e3o conhecida",ShadowToast.getTextOfLatestToast());

        Location local=new Location(LocationManager.GPS_PROVIDER);
        local.setLatitude(-22.9);
        local.setLongitude(-47.06);
        // With this fix the click starts OrigemDestino instead of showing the toast. Latitude
        // -22.9 and longitude -47.06 become the extra "-22.9,-47.06".
        shadowOf((LocationManager)main.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER,local);
        main.findViewById(R.id.bt_origem_destino).performClick();
        ShadowActivity.IntentForResult origemDestino=tela.getNextStartedActivityForResult();
        assertEquals(OrigemDestino.class.getName(),origemDestino.intent.getComponent().getClassName());
        assertEquals("-22.9,-47.06",origemDestino.intent.getStringExtra("localizacao"));
        // The semicolon-separated string is displayed as received, without parsing.
        tela.receiveResult(origemDestino.intent,Activity.RESULT_OK,new Intent().putExtra("dados_local","Rua A;;Centro;Campinas;;Rua B;Cambuí;Campinas;SP;"));
        assertEquals("Rua A;;Centro;Campinas;;Rua B;Cambuí;Campinas;SP;",resultado.getText().toString());
    }
}
