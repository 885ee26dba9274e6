/*
 * Drives the Login form with fixed credentials and checks each outcome. A correct pair finishes
 * Login, stores the account for m_auth and starts Main. A wrong password shows a toast and keeps
 * the screen open. A disabled account shows a PromptInfo dialog and stores nothing. An empty
 * username is refused with a toast and no dialog. The login helper fills etUSR and etPWD and
 * clicks btLogin, so each case reads its results from the activity it returns.
 */
package fun.lanvotro.android.view.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import fun.lanvotro.android.AppTest;
import fun.lanvotro.android.R;
import fun.lanvotro.android.lib.PromptInfo;
import fun.lanvotro.android.model.m_auth;
import fun.lanvotro.android.view.Main;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

    /**
     * Each call builds a fresh Login through setup, so the toast or dialog it raises is the latest
     * one recorded.
     */
    static Login login(String username, String password) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.etUSR)).setText(username);
        ((EditText) login.findViewById(R.id.etPWD)).setText(password);
        login.findViewById(R.id.btLogin).performClick();
        return login;
    }

    @Test
    public void rightPasswordSavesTheAccountAndOpensMain() throws Exception {
        Login login = login("budi", "rahasia");
        await(login::isFinishing);

        next(login, Main.class);
        // m_auth reads the stored account back from the finished activity. Its village name
        // "Sukamaju" was never typed, so it must come from what the login saved.
        m_auth auth = new m_auth(login);
        assertTrue(auth.isLogged());
        assertEquals("budi", auth.getAkun().akun_nama);
        assertEquals("Sukamaju", auth.getAkun().akun_desa_nama);
    }

    @Test
    public void wrongPasswordDisabledAccountAndEmptyUsernameAreRefused() throws Exception {
        Login wrong = login("budi", "salah");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Username atau Password Anda Salah", ShadowToast.getTextOfLatestToast());
        assertFalse(wrong.isFinishing());

        Login disabled = login("andi", "rahasia");
        await(() -> ShadowDialog.getLatestDialog() instanceof PromptInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(text(info.getWindow().getDecorView(), R.id.lblInfo).startsWith("Akun Anda telah dinon-aktifkan"));
        assertFalse(disabled.isFinishing());
        assertFalse(new m_auth(disabled).isLogged());

        // Clearing the dialog recorded by the disabled-account case lets assertNull below prove
        // that the empty-username case opens none. Its toast is read without waiting, so that
        // refusal happens within the click itself.
        ShadowDialog.reset();
        login("", "rahasia");
        assertEquals("Username atau Password Tidak Boleh Kosong", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
