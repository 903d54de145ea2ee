package io.codef.cfcertmanager;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Singleton over the native certificate library. Each query takes certificate data plus a CertType
 * value that tells the native side how to read that data.
 */
public class CFCertManager {
    public class CertType {
        /**
         * These are the dataType values for the native methods. The one-argument overloads always
         * pass CF_CERTTYPE_FILEPATH, so they need a path, not BASE64 text.
         */
        public final static int CF_CERTTYPE_FILEPATH = 0; // 인증서 데이터가 파일 경로일 경우
        public final static int CF_CERTTYPE_BASE64 = 1; // 인증서 데이터가 BASE64 인코딩 데이터일 경우
    }

    /**
     * This is volatile because getInstatnce reads it outside the lock (double-checked locking).
     */
    private static volatile CFCertManager single = null;
    private Context _appContext;
    private PackageManager _packageManager;
    
    private CFCertManager() {}

    /**
     * Only the first caller's Context is stored. Later calls ignore ctx and return the same
     * instance.
     */
    public static CFCertManager getInstatnce(Context ctx) {
        if (single == null) {
            synchronized (CFCertManager.class) {
                if (single == null) {
                    CFCertManager instance = new CFCertManager();
                    instance._packageManager = ctx.getPackageManager();
                    instance._appContext = ctx;
                    
					// Native initialization runs once, on the call that creates the instance, and the
					// instance is published only after it, so no other thread sees it half set up.
					instance.initialization(ctx);
					single = instance;
                }
            }
        }
        return single;
    }
    
    /**
     * 인증서 관리 모듈 초기화 
     * @param ctx : 어플리케이션 Context
     */
    private native void initialization(Context ctx);
    
    /**
     * 입력한 인증서 정보중 정책 OID 정보를 반환한다.
     * @param certData : 인증서 데이터 or 경로
     * @param dataType : certData의 데이터 속성
     * @return
     */
    public native String getCertPolicyId(String certData, int dataType);
    
    /**
     *  입력한 인증서 정보중 정책 OID 정보를 반환한다.
     * @param certData : 인증서 데이터 or 경로
     * @return
     */
    public String getCertPolicyId(String certData){return getCertPolicyId(certData, CertType.CF_CERTTYPE_FILEPATH);}
    
    /**
     *  입력한 인증서 정보중 만료일 정보를 반환한다.
     * @param certData : 인증서 데이터 or 경로
     * @param dataType : certData의 데이터 속성
     * @return 만료 time stamp 
     */
    public native long getCertNotAfter(String certData, int dataType);
    
    /**
     * 입력한 인증서 정보를 중 만료일 정보를 반환한다.
     * @param certData : 인증서 데이터 or 경로
     * @return
     */
    public long getCertNotAfter(String certData){return getCertNotAfter(certData, CertType.CF_CERTTYPE_FILEPATH);}
    
    /**
     * 입력한 인증서 정보중 유효 시작일 정보를 반환한다.
     * @param certData : 인증서 데이터 or 경로
     * @param dataType : certData의 데이터 속성
     * @return 유효 시작 time stamp
     */
    public native long getCertNotBefore(String certData, int dataType);
    
    /**
     * 입력한 인증서 정보중 유효 시작일 정보를 반환한다.
     * @param certData : 인증서 데이터 or 경로
     * @return 유효 시작 time stamp
     */
    public long getCertNotBefore(String certData){return getCertNotBefore(certData, CertType.CF_CERTTYPE_FILEPATH);}
    
    /**
     * 입력한 인증서 정보중 발급 정보를 반환한다.
     * @param certData : 인증서 데이터 or 경로
     * @param dataType : certData의 데이터 속성
     * @return RFC2253 포맷의 인증서 발급 정보
     */
    public native String getCertNameRFC2253(String certData, int dataType);
    
    /**
     * 입력한 인증서 정보중 발급 정보를 반환한다.
     * @param certData : 인증서 데이터 or 경로
     * @return RFC2253 포맷의 인증서 발급 정보
     */
    public String getCertNameRFC2253(String certData){return getCertNameRFC2253(certData, CertType.CF_CERTTYPE_FILEPATH);}
    
    /**
     * DER 인코딩 형태 인증서와 키를 BASE64로 인코딩 하여 PFX 형태에 데이터로 묶음
     * @param derDataOfCertification DER 인코딩 데이터(인증서)
     * @param derDataOfKey DER 인코딩 데이터(키)
     * @param pfxPassword 저장된 PFX의 PrivateKey 암호
     * @param dirRFC2253Issuer 발급자 정보 
     * @return BASE64 인코딩 데이터(PFX)
     */
    public native String der2PfxByBase64(String derDataOfCertification, String derDataOfKey, String pfxPassword, String dirRFC2253Issuer);
    
     /**
     * DER 인코딩 형태 인증서와 키를 PFX 형태에 데이터로 묶음
     * @param pathOfCertification DER 인코딩 인증서
     * @param pathOfKey DER 인코딩 데이터(키)
     * @param pfxPassword 저장된 PFX의 PrivateKey 암호
     * @param dirRFC2253Issuer 발급자 정보 
     * @param strPathOfPfx 생성된 PFX가 저장될 경로
     * @return 성공 여부
     */
    public native boolean der2Pfx(String pathOfCertification, String pathOfKey, String pfxPassword, String dirRFC2253Issuer,
                 String strPathOfPfx);
    
    /**
     * PFX 인코딩 형태 인증서와 키를 BASE64로 인코딩된 PrivateKey와 BASE64로 인코딩된 인증서로 저장
     * @param pfxData: PFX 인코딩 내용 (base64)
     * @param base64Password pfxDada에 해당하는 문자열
     * @param base64KeyPassword 인증서 키에 해당하는 문자열
     * @return PFX 헤더를 제거한 데이터
     */
    public native String pfx2DerByBase64(String pfxData, String base64Password, String base64KeyPassword);
     /**
     * PFX 파일을 DER 인코딩 인증서와 키 파일로 분리하여 저장
     * @param pathOfPfx PFX 인코딩 인증서
     * @param pfxPassword pathOfPfx에 해당하는 PFX 파일 비밀번호
     * @param pathOfDerCertification DER로 인코딩된 인증서 정보 (PCKS1)
     * @param strPathOfDerKey DER로 인코딩된 인증서 키 정보 (PCKS8)
     * @param privateKeyPassword privateKey에 대한 비밀번호
     * @return 성공 여부
     */
     public native boolean pfx2Der(String pathOfPfx, String pfxPassword, String pathOfDerCertification, String strPathOfDerKey,
                 String privateKeyPassword);

     static {
         // The native library loads with the class, before getInstatnce or any native method can
         // run. If it is missing, loading fails here with UnsatisfiedLinkError.
         System.loadLibrary("cfcertmanager");
     }
}
