/*
 * Holds three values through getter and setter pairs; Nomor is a primitive long, so it starts at
 * 0, while Nick and Lokasi start null.
 */
package fun.lanvotro.android.model;

public class m_duel {
    private long Nomor;
    private String Nick;
    private String Lokasi;

    public long getNomor() {
        return Nomor;
    }

    public void setNomor(long nomor) {
        this.Nomor = nomor;
    }

    public String getNick() {
        return Nick;
    }

    public void setNick(String nick) {
        this.Nick = nick;
    }

    public String getLokasi() {
        return Lokasi;
    }

    public void setLokasi(String lokasi) {
        this.Lokasi = lokasi;
    }
}
