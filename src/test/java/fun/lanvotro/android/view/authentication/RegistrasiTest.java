/*
 * Walks the registration flow across Registrasi, RegistrasiManual, RegistrasiStatus and
 * RegistrasiSukses, checking which screen each NIK leads to and which toasts block the way. A NIK
 * known to the register starts RegistrasiStatus with it, an unknown one starts RegistrasiManual
 * carrying NIK and phone, and an already registered one is refused. RegistrasiStatus takes the
 * code that ApiServer.kode reports for the phone, plus a username and a password. On success it
 * finishes with result 1 and opens RegistrasiSukses, and that result then finishes Registrasi and
 * Login in turn. The helpers build a fresh activity for each step and click its submit button.
 */
package fun.lanvotro.android.view.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import fun.lanvotro.android.AppTest;
import fun.lanvotro.android.R;
import fun.lanvotro.android.view.Main;
import fun.lanvotro.server.ApiServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class RegistrasiTest extends AppTest {
    /**
     * As the tests use them, RINA is in the register but not yet registered, BUDI is already
     * registered, and LUAR is not in the register.
     */
    static final String RINA = "3273010101900006", BUDI = "3273010101900001", LUAR = "3273999999990001";

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static Registrasi registrasi(String nik, String hp) {
        Registrasi registrasi = Robolectric.buildActivity(Registrasi.class).setup().get();
        type(registrasi, R.id.etNIK, nik);
        type(registrasi, R.id.etHP, hp);
        registrasi.findViewById(R.id.btRegistrasi).performClick();
        return registrasi;
    }

    /**
     * Waits for an exact match of the latest toast. It is for refusals that arrive only after the
     * server answers, unlike the checks read straight after a click.
     */
    static void toast(String text) throws Exception {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static RegistrasiStatus status(String nik, String kode, String username) {
        // RegistrasiStatus gets the NIK only from the "NIK" extra. The password is always
        // "rahasia" here, so only the code and the username vary.
        RegistrasiStatus status = Robolectric.buildActivity(RegistrasiStatus.class, new Intent().putExtra("NIK", nik)).setup().get();
        type(status, R.id.etKode, kode);
        type(status, R.id.etUSR, username);
        type(status, R.id.etPWD, "rahasia");
        status.findViewById(R.id.btRegistrasi).performClick();
        return status;
    }

    @Test
    public void nikInTheRegisterOpensStatusAndUnknownNikOpensManualEntry() throws Exception {
        Registrasi known = registrasi(RINA, "081200000001");
        await(() -> shadowOf(known).peekNextStartedActivityForResult() != null);
        assertEquals(RINA, next(known, RegistrasiStatus.class).getIntent().getStringExtra("NIK"));

        Registrasi unknown = registrasi(LUAR, "081200000002");
        await(() -> shadowOf(unknown).peekNextStartedActivityForResult() != null);
        RegistrasiManual manual = next(unknown, RegistrasiManual.class);
        assertEquals(LUAR, text(manual, R.id.etNIK));
        assertEquals("081200000002", text(manual, R.id.etHP));
    }

    @Test
    public void registeredNikAndEmptyFieldsToast() throws Exception {
        registrasi(BUDI, "081200000003");
        toast("NIK telah terdaftar!");

        // With a blank NIK the toast is read at once and no activity is started, so this refusal
        // comes before any lookup.
        Registrasi empty = registrasi(" ", "081200000003");
        assertEquals("isikan NIK dan No HP dengan benar!", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(empty).peekNextStartedActivity());
    }

    @Test
    public void manualEntryOffersTheVillagesAndSendsAKnownOne() throws Exception {
        RegistrasiManual manual = Robolectric.buildActivity(RegistrasiManual.class,
                new Intent().putExtra("NIK", LUAR).putExtra("HP", "081200000004")).setup().get();
        AutoCompleteTextView desa = (AutoCompleteTextView) manual.findViewById(R.id.etDesa);
        // The village list arrives asynchronously, so the adapter stays null until it is loaded.
        await(() -> desa.getAdapter() != null);
        assertEquals(4, desa.getAdapter().getCount());
        assertEquals("Sukamaju", desa.getAdapter().getItem(0));

        manual.findViewById(R.id.btRegistrasi).performClick();
        // With etNama still empty, the name check fails first and its toast appears within the
        // click.
        assertEquals("Nama Lengkap belum diisi!", ShadowToast.getTextOfLatestToast());

        type(manual, R.id.etNama, "Wati");
        desa.setText("Kampung Antah");
        manual.findViewById(R.id.btRegistrasi).performClick();
        toast("Desa/Kelurahan tidak ditemukan!");

        // After "Kampung Antah" is refused, the spelling "cipaganti" is accepted and leads on to
        // RegistrasiStatus with the same NIK.
        desa.setText("cipaganti");
        manual.findViewById(R.id.btRegistrasi).performClick();
        await(() -> shadowOf(manual).peekNextStartedActivityForResult() != null);
        assertEquals(LUAR, next(manual, RegistrasiStatus.class).getIntent().getStringExtra("NIK"));
    }

    @Test
    public void theSmsCodeWithAFreeUsernameMakesAnAccountThatLogsIn() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.btDaftar).performClick();
        // The intent is kept before next() consumes it, because receiveResult below needs it to
        // route result 1 back to Login.
        Intent toRegistrasi = shadowOf(login).peekNextStartedActivityForResult().intent;
        Registrasi registrasi = next(login, Registrasi.class);
        type(registrasi, R.id.etNIK, RINA);
        type(registrasi, R.id.etHP, "081200000005");
        registrasi.findViewById(R.id.btRegistrasi).performClick();
        await(() -> shadowOf(registrasi).peekNextStartedActivityForResult() != null);
        Intent toStatus = shadowOf(registrasi).peekNextStartedActivityForResult().intent;
        RegistrasiStatus status = next(registrasi, RegistrasiStatus.class);

        // The code is the one the server issued for the phone typed above, so the check passes and
        // only the username is left to judge.
        type(status, R.id.etKode, ApiServer.kode("081200000005"));
        type(status, R.id.etUSR, "rina");
        type(status, R.id.etPWD, "rina123");
        status.findViewById(R.id.btRegistrasi).performClick();
        await(status::isFinishing);
        assertEquals(1, shadowOf(status).getResultCode());
        RegistrasiSukses sukses = next(status, RegistrasiSukses.class);
        assertEquals("@rina", text(sukses, R.id.lblUsername));

        // Results are delivered in the order the screens were started. Registrasi finishes with
        // code 1 and passes it on, then Login finishes.
        shadowOf(registrasi).receiveResult(toStatus, 1, null);
        assertTrue(registrasi.isFinishing());
        assertEquals(1, shadowOf(registrasi).getResultCode());
        shadowOf(login).receiveResult(toRegistrasi, 1, null);
        assertTrue(login.isFinishing());

        sukses.findViewById(R.id.btLogin).performClick();
        Login again = next(sukses, Login.class);
        type(again, R.id.etUSR, "rina");
        type(again, R.id.etPWD, "rina123");
        again.findViewById(R.id.btLogin).performClick();
        await(again::isFinishing);
        next(again, Main.class);
    }

    @Test
    public void wrongCodeAndTakenUsernameToast() throws Exception {
        registrasi(RINA, "081200000006");
        // The code exists only once the server has issued it for this phone, so waiting first
        // keeps kode from being null.
        await(() -> ApiServer.kode("081200000006") != null);
        String kode = ApiServer.kode("081200000006");

        // Any value other than the issued code is wrong: "1111" when the issued code is "0000",
        // otherwise "0000".
        RegistrasiStatus wrong = status(RINA, kode.equals("0000") ? "1111" : "0000", "rina");
        toast("Kode Verfikasi tidak sesuai!");
        assertFalse(wrong.isFinishing());

        // With the right code, the username "Budi" is the only thing left to be refused.
        RegistrasiStatus taken = status(RINA, kode, "Budi");
        toast("Username telah digunakan!");
        assertFalse(taken.isFinishing());
    }
}
