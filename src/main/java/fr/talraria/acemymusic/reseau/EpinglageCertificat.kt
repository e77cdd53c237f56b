package fr.talraria.acemymusic.reseau

import fr.talraria.acemymusic.coeur.TransfertLocal

import java.security.cert.CertificateException
import java.security.cert.X509Certificate

import javax.net.ssl.X509TrustManager

/**
 * Gestionnaire de confiance par épinglage : seul le certificat serveur dont l'empreinte
 * vaut `empreinte` est accepté ; les certificats clients sont toujours refusés.
 */
class EpinglageCertificat(private val empreinte: String) : X509TrustManager {

    override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?): Nothing =
        throw CertificateException("client")

    override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {
        // Only the first (leaf) certificate is compared. A null or empty chain is rejected.
        val cert = chain?.firstOrNull() ?: throw CertificateException("aucun certificat")
        // Exact string comparison, so `empreinte` must use the same format as
        // TransfertLocal.empreinte.
        if (TransfertLocal.empreinte(cert.encoded) != empreinte) {
            throw CertificateException("empreinte du certificat différente")
        }
    }

    /**
     * No issuers are listed, because trust rests on the fingerprint alone.
     */
    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
}
