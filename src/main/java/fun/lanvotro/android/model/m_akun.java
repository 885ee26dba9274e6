/*
 * Plain account record with public fields; the four-argument constructor fills nik, nama, desa and
 * tanggal and leaves the rest null. ClockTimer reads akun_tanggal as its date before any time
 * arrives.
 */
package fun.lanvotro.android.model;

public class m_akun {
    public m_akun() {}

    public m_akun(Long akun_nik, String akun_nama, Long akun_desa, String akun_tanggal) {
        this.akun_nik = akun_nik;
        this.akun_nama = akun_nama;
        this.akun_desa = akun_desa;
        this.akun_tanggal = akun_tanggal;
    }

    public Long akun_nik;
    public String akun_nama;
    public Long akun_desa;
    public String akun_desa_nama;
    public String akun_kecamatan_nama;
    public String akun_kota_nama;
    public String akun_tanggal;
    public String akun_token;
    public String akun_clientid;
    public String akun_clientsecret;
}
