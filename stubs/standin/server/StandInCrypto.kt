// Stand-in for the account server's half of the password encryption: the private key of the project's own RSA key
// pair (the public key is in RSAUtils), used to decrypt the RSA/ECB/PKCS1Padding, Base64 fields the SDK sends.
package standin.server

import java.security.KeyFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher

object StandInCrypto {
    private const val PRIVATE_KEY_PKCS8 =
        "MIIEvgIBADANBgkqhkiG9w0BAQEFAASCBKgwggSkAgEAAoIBAQCn9x1jsLMWAuywxjZPWzoIac2X2GK5HrLr8M/daITGEPsQqTDX" +
        "JKjqF3Q+35yXZrcuz2KyDzZ0D0O8UbVoj40wz8s+lkZEDC22b45Bb8vgSUbQ/bEgS8M2dnyuuOl9YMkhwziR0bkkJ8grNLbW3p7Q" +
        "YxKIWBmovT4F/QGb+pDOOkwc3NS63ULmZg5UAakLvxnlBrcuMZffOjAldDGLhX1WQVkQHfrQbzYN8U+8AaOgz+isS7YcmHtKQ/LU" +
        "gobDKi+HYS9/rUD/pwGA8G6pB7Du8XsTvFYbfYSCjmgPayhJfdguODEP5uOkk/4+/YZ1HLpqNe/zqPka32L9dgILuxsNAgMBAAEC" +
        "ggEAPbFq1ox24t1VIYLUPOaVlLSD4sOEU1lev4GWX8z9g6CGDvMN8N/SuRS/Sj6ozgVYwDVFG4Cx8AQRTZC3cH3Vjrmr/cOFcIYG" +
        "nk0wM4HEIQ/ZFncwAVxCifUQS764aChOB/wkAY9GEO0ZvSDiDV78dy8EhhbR6eQEbX+mASwR1uUDbjZf8Q9JY3iXeQRdsmJJbmMF" +
        "7XDfwUJUm93vShBDvj1PHE494OXVaupDElV2z4NPMaqFxk4/mktfuasB9HfmvLUZGI1/p9IPJlwBifTb6uRMec8sqf95PdJRfcow" +
        "QH0ofntXtB38QcrUSU2hGFc+Q3QlJdZndbDHNP3jPREXwwKBgQDQPAGDfSbDXek5/AXPgEW/aFWf5qmdEFR5OUgfKZhD5gjs+p9e" +
        "sLuqXFDGf/Ih/4rzmJXlMwOQ34S6v7jLdrD1vYziTZkeH1V78gonOw/9SI9LBp2Secd3ZaA1CP+zSoePm1dfMfGkyrxpXzC5bEhf" +
        "7gFsk7V8aYgGjAcME0ZN5wKBgQDOfmqCrFSKNpfXycu4CWG8MbMdEg+Chm38v+97jqVsoTstolXRQpI6bebP60QnP7EumhS3zLvr" +
        "o7lf+7PzK3w/y8b6Xmd9s2/AgOLjNhDdj0ruLq1hLS6iKL7LvgaH1CAS5x6g2ytr5HiKinn3Uydf1R1T7VDq5ZEvQeuveh6o6wKB" +
        "gQDFQ1MbwP9rrBc4+up2O8nXHXuf0t9zDvk3LXCJNNot2Ek0VeeLyFi/dlx+7s3uLyruwOmfCsiiAVy3nM/uzy2sXjiMWX5n7r8I" +
        "f63mpCjthENai5XSINM45Gj0VOYGbuAkxr/qSmHj/rqmB6scvNuDJPDsbrFKfp6BtT0nz0qWmQKBgDCcSe6hKvWujGhcNP0KGFv5" +
        "RzUcv1H224WYmYP4vLCp9Ah2IsW0akAfBysDM3QZ5lgWJbJvG/4I+ObDlkU0g3dxPVJLTwmkaDZlIQRkAexmgzk2+9HYlRXPibrk" +
        "7RykrzhD+E3dyocHrejPWI8EoExLGzBauaXSjS8W0ajpkrYpAoGBAKW1GS/Ishtg6fAJ8ab6BVqX0gg/C/U/DvCit3LgH08J03fH" +
        "Sn/47cqDGwm7kzcr+JsDYb+jDcf5AXhZHq92c5bQ+Q6gIUph32OpHDCk1BfLZWKDK+b2wQlM1ObrEmDIdxiEToQ+i3QGbOYab2AS" +
        "yPJANgwXbtKtsDtbQGgwGZMl"

    private val privateKey by lazy {
        KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY_PKCS8)))
    }

    /** The plain text of a field RSAUtils.encryptByPublicKey produced, or null when it isn't one. */
    fun decrypt(field: String?): String? = if (field.isNullOrEmpty()) null else runCatching {
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.DECRYPT_MODE, privateKey)
        String(cipher.doFinal(Base64.getDecoder().decode(field)), Charsets.UTF_8)
    }.getOrNull()
}
