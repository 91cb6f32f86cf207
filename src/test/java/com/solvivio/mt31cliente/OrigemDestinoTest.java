/*
 * Tests the OrigemDestino screen. Opening it with a "localizacao" extra reverse-geocodes that
 * point through a shadowed Geocoder and fills the origin fields. Confirming returns the trip as
 * one semicolon-separated string, and bad input shows a toast while the screen stays open. abre()
 * sets a fixed address, sends AsyncTasks to a paused executor and builds the activity. It then
 * runs the queued tasks and idles the main looper, so the geocoded fields are filled before any
 * assertion.
 */
package com.solvivio.mt31cliente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.widget.EditText;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows=OrigemDestinoTest.GeocodificadorDoTeste.class)
public class OrigemDestinoTest {
    // The platform's geocoding service: answers the address that the test gives for the point it is asked about.
    @Implements(Geocoder.class)
    public static class GeocodificadorDoTeste {
        /**
         * These fields are static so the test can share them with the shadow instance Robolectric
         * creates. endereco must be set before the activity is built, and the coordinates record
         * the last lookup.
         */
        static Address endereco;
        static double latitude,longitude;

        @Implementation
        protected List<Address> getFromLocation(double lat,double lon,int max) {
            latitude=lat;
            longitude=lon;
            // This always returns a one-element list, whatever max is.
            return Collections.singletonList(endereco);
        }
    }

    private OrigemDestino abre() {
        Address endereco=new Address(Locale.getDefault());
        endereco.setThoroughfare("Rua Barão de Jaguara");
        endereco.setSubLocality("Centro");
        endereco.setLocality("Campinas");
        endereco.setAdminArea("SP");
        GeocodificadorDoTeste.endereco=endereco;
        PausedExecutorService executor=new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // The extra uses the same "lat,lon" form MainActivity builds.
        Intent intent=new Intent().putExtra("localizacao","-22.9,-47.06");
        OrigemDestino tela=Robolectric.buildActivity(OrigemDestino.class,intent).setup().get();
        // runAll executes the geocoding task. Idling the main looper then delivers its result to
        // the views.
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        return tela;
    }

    private String texto(OrigemDestino tela,int id) {
        return ((EditText)tela.findViewById(id)).getText().toString();
    }

    private void confirma(OrigemDestino tela,String num,String logDes,String bairroDes) {
        ((EditText)tela.findViewById(R.id.num)).setText(num);
        ((EditText)tela.findViewById(R.id.log_des)).setText(logDes);
        ((EditText)tela.findViewById(R.id.bairro_des)).setText(bairroDes);
        tela.findViewById(R.id.bt_ok).performClick();
    }

    @Test
    public void cancelarTerminaSemResultado() {
        OrigemDestino tela=abre();
        tela.findViewById(R.id.bt_cancelar).performClick();
        assertTrue(tela.isFinishing());
        assertEquals(Activity.RESULT_CANCELED,shadowOf(tela).getResultCode());
    }

    @Test
    public void origemVemDaLocalizacao() {
        OrigemDestino tela=abre();
        // The exact comparison (delta 0) checks that "-22.9,-47.06" was parsed into these doubles
        // unchanged.
        assertEquals(-22.9,GeocodificadorDoTeste.latitude,0);
        assertEquals(-47.06,GeocodificadorDoTeste.longitude,0);
        assertEquals("Rua Barão de Jaguara",texto(tela,R.id.logradouro));
        assertEquals("Centro",texto(tela,R.id.bairro));
        assertEquals("Campinas",texto(tela,R.id.municipio));
        // Per this assertion, the destination city starts out as the origin's city.
        assertEquals("Campinas",texto(tela,R.id.municipio_des));
    }

    @Test
    public void confirmarDevolveDadosDaViagem() {
        OrigemDestino tela=abre();
        // The semicolon inside "Av. Norte-Sul; 5" is expected to come back as a comma, so the
        // separator count of the result is kept.
        confirma(tela,"120","Av. Norte-Sul; 5","Cambuí");
        assertEquals(Activity.RESULT_OK,shadowOf(tela).getResultCode());
        // Field order in the result is street, number, district, city, an empty field, destination
        // street, destination district, destination city, "SP", and a trailing empty field after
        // the last semicolon.
        assertEquals("Rua Barão de Jaguara;120;Centro;Campinas;;Av. Norte-Sul, 5;Cambuí;Campinas;SP;",
            shadowOf(tela).getResultIntent().getStringExtra("dados_local"));
    }

    @Test
    public void numeroGrandeECampoEmBrancoMostramAviso() {
        OrigemDestino tela=abre();
        // 1000000 is expected to be rejected as too large.
        confirma(tela,"1000000","Av. Norte-Sul","Cambuí");
        assertEquals("N\u00famero muito grande",ShadowToast.getTextOfLatestToast());
        // "(opcional)" as the number passes, so the blank destination district is what triggers
        // this toast.
        confirma(tela,"(opcional)","Av. Norte-Sul","");
        assertEquals("N\u00e3o pode deixar os campos n\u00e3o opcionais em branco",ShadowToast.getTextOfLatestToast());
        // 9999999999 exceeds int range and is expected to give the same toast.
        confirma(tela,"9999999999","Av. Norte-Sul","Cambuí");
        assertEquals("N\u00famero muito grande",ShadowToast.getTextOfLatestToast());
        assertFalse(tela.isFinishing());
    }
}
