/*
 * Moves certificates through a relay server and installs received ones on the device. Three
 * request methods build a URL from serverURL and the app's package name and hand it to a
 * background task. That task's sendRequest call sends the bearer token, parses the JSON reply and
 * reports to whichever callback interface the caller passed. A successful import reply stores the
 * PFX in importPfxBase64. completeImportCertification then splits it with CFCertManager and writes
 * the certificate and key files under baseNPKIPath. All of this state lives in the singleton, so
 * any setting changed here applies to every later request.
 */
package io.codef.cfcertmanager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import io.codef.cfcertmanager.callback.CFCertAuthNumberInterface;
import io.codef.cfcertmanager.callback.CFCertExportInterface;
import io.codef.cfcertmanager.callback.CFCertImportInterface;
import io.codef.cfcertmanager.callback.CFCertTransferInterface;
import io.codef.cfcertmanager.util.Base64;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

public class CFCertTransfer {
    /**
     * Published only after its fields are set; volatile makes the unlocked check in getInstatnce
     * see a fully built instance.
     */
    private static volatile CFCertTransfer single = null;
    private Context appContext;
    private PackageManager packageManager;
    /**
     * Base of all three request URLs; setServerURL replaces it.
     */
    private String serverURL = "https://relay.example";
    /**
     * In seconds; sendRequest multiplies it by 1000 for both the connect and the read timeout.
     */
    private int timeout = 10;
    /**
     * Sent as a bearer token. While it is blank or the text null, every request method returns
     * false without sending anything.
     */
    private String token = "";
    /**
     * Filled from the pfxFile field of a successful import reply and read by
     * completeImportCertification; it stays set for later calls.
     */
    private String importPfxBase64 = "";
    /**
     * Number of chars read per loop when draining a response body.
     */
    private int BUFFER_SIZE = 8092;
    /**
     * Root under which imported certificates are written; set from the package name at creation
     * unless setBaseNPKIPath overrides it.
     */
    private String baseNPKIPath = "";

    private CFCertTransfer() {
    }

    /**
     * 클래스 인스터스 생성
     * @param ctx 어플리케이션 Context
     * @return 클래스 인스턴스
     */
    public static CFCertTransfer getInstatnce(Context ctx) {
        // Double-checked locking: the outer check skips the lock once the instance exists, and the
        // inner one stops two threads from each creating one.
        if (single == null) {
            synchronized (CFCertTransfer.class) {
                if (single == null) {
                    CFCertTransfer instance = new CFCertTransfer();
                    instance.packageManager = ctx.getPackageManager();
                    instance.appContext = ctx;
                    // For a package named com.app this gives /data/data/com.app/NPKI.
                    instance.baseNPKIPath = "/data/data/" + ctx.getPackageName() + "/NPKI";
                    single = instance;
                }
            }
        }
        return single;
    }

    /**
     * setTimeout(네트워크 연결 Timeout)
     * 0 미만은 10으로 변경, 60 초과는 60으로 변경
     * @param newTimeout timeout seconds
     */
    public void setTimeout(int newTimeout) {
        // Clamps the value: 90 becomes 60 and -5 becomes 10, while 0 is kept, which
        // HttpURLConnection treats as no timeout.
        if (newTimeout > 60)
            newTimeout = 60;
        if (newTimeout < 0)
            newTimeout = 10;

        this.timeout = newTimeout;
    }

    /**
     * 서버간 인증 토큰
     * @param token 토큰
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * 릴레이 서버 주소
     * @param serverURL 서버 URL
     */
    public void setServerURL(String serverURL) {
        this.serverURL = serverURL;
    }

    /**
     * NPKI Path를 변경된 값으로 설정한다.
     * @param _baseNPKIPath : 변경할 NPKI Path
     */
    public void setBaseNPKIPath(String _baseNPKIPath) {
        baseNPKIPath = _baseNPKIPath;
    }

    /**
     * 전송용 인증번호 요청
     * @param callback 사용자 콜백 인터페이스
     * @return 성공 여부
     */
    public boolean requestAuthNuber(CFCertAuthNumberInterface callback) {
        // The request runs on a background task, so true only means it was started. The auth
        // number arrives later through onAuthNumber or onFail.
        if (isNull(token)) {
            return false;
        }

        // Each request URL carries transferType 1 and this app's package name as the credential.
        String tempURL = String.format("%s/authNo?transferType=%s&credential=%s", serverURL, "1", appContext.getPackageName());
        CodefBackgroundTask task = new CodefBackgroundTask(tempURL, "GET", "", callback);
        task.execute();

        return true;
    }

    /**
     * 인증서 전송 요청
     * @param certBase64 베이스64 인코딩한 pfx
     * @param authNumber   인증번호
     * @param callback    사용자 정의 콜백 인터페이스
     * @return 성공 여부
     */
    public boolean exportCertification(String certBase64, String authNumber, CFCertExportInterface callback) {
        if (isNull(certBase64) || isNull(authNumber) || isNull(token)) {
            return false;
        }

        String tempURL = String.format("%s/certification?transferType=%s&credential=%s", serverURL, "1", appContext.getPackageName());

        // The body is sent as {"authNo":..., "pfxFile":...}. A true return below means the task
        // was started, not that the server accepted the certificate.
        HashMap<String, String> hash = new HashMap<>();
        hash.put("authNo", authNumber);
        hash.put("pfxFile", certBase64);

        try {
            JSONObject obj = new JSONObject(hash);
            CodefBackgroundTask task = new CodefBackgroundTask(tempURL, "POST", obj.toString(), callback);
            task.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * 서버로 부터 인증서를 수신
     * @param authNumber 인증번호
     * @param callback 사용자 정의 콜백 인터페이스
     * @return
     */
    public boolean importCertification(String authNumber, CFCertImportInterface callback) {
        if (isNull(authNumber) || isNull(token)) {
            return false;
        }

        // The auth number goes into the path, as in
        // <server>/certification/123456?transferType=1&credential=<package>.
        String tempURL = String.format("%s/certification/%s?transferType=%s&credential=%s", serverURL, authNumber, "1", appContext.getPackageName());

        CodefBackgroundTask task = new CodefBackgroundTask(tempURL, "GET", "", callback);
        task.execute();

        return true;
    }

    /**
     * 수신된 데이터중 pfx를 NPKI 디렉토리에 der와 key로 저장한다.
     * @param certPassword Certification password
     * @return <resultCode> 0 : 성공 /  -1 : 인증서 비밀번호가 null /  -2 : 수신 이전에 해당 메서드를 호출 /  -3 : 인증서 정보 추출에 실패 /
     * -4 : JSON 읽기 실패 /  -5 : der 파일 생성 실패 /  -6 : key 파일 생성 실패
     */
    public int completeImportCertification(String certPassword) {
        if (isNull(certPassword)) {
            return -1;
        }

        // Call this only after onImport reported success; before that importPfxBase64 is blank and
        // the method returns -2.
        if (isNull(importPfxBase64)) {
            return -2;
        }

        CFCertManager manager = CFCertManager.getInstatnce(appContext);
        // The same password opens both the PFX and its private key. The native call returns JSON
        // holding derBase64 and keyBase64, or a blank value on failure.
        String pfxResult = manager.pfx2DerByBase64(importPfxBase64, certPassword, certPassword);

        if (isNull(pfxResult)) {
            return -3;
        }

        String derBase64 = "";
        String keyBase64 = "";

        try {
            JSONObject jsonObj = new JSONObject(pfxResult);
            derBase64 = jsonObj.getString("derBase64");
            keyBase64 = jsonObj.getString("keyBase64");
        } catch (Exception e) {
            e.printStackTrace();
            return -4;
        }

        String issuer = manager.getCertNameRFC2253(derBase64, CFCertManager.CertType.CF_CERTTYPE_BASE64);
        String organization = "";

        // Takes the O attribute from the RFC2253 name, keeping the last one if there are several;
        // for CN=a,O=Org,C=kr the organization is Org. Without an O attribute it stays empty, and
        // the path then has an empty segment.
        if (!isNull(issuer)) {
            String[] attributes = issuer.split(",");
            for (String attribute : attributes) {
                if (!isNull(attribute)) {
                    String[] typeAndValue = attribute.split("=");
                    if (typeAndValue[0].equalsIgnoreCase("O")) {
                        organization = typeAndValue[1];
                    }
                }
            }
        }

        // The full RFC2253 name becomes the folder name, so the example gives
        // <base>/Org/USER/CN=a,O=Org,C=kr/signCert.der.
        String certDir = baseNPKIPath + "/" + organization + "/USER/" + issuer;
        String certNamePath = baseNPKIPath + "/" + organization + "/USER/" + issuer + "/signCert.der";
        String privateKeyPath = baseNPKIPath + "/" + organization + "/USER/" + issuer + "/signPri.key";

        try {
            File dir = new File(certDir);
            File baseDir = new File(baseNPKIPath + "/");
            File userDir = new File(baseNPKIPath + "/" + organization + "/USER");
            // Rejects names whose canonical path leaves the NPKI tree, such as an organization or
            // name holding ../, before any directory is made.
            if (!isInsideDirectory(baseDir, userDir) || !isInsideDirectory(userDir, dir)) {
                return -5;
            }
            dir.mkdirs();

            // The certificate is written first; if the key write then fails, signCert.der stays in
            // place and -6 is returned.
            if (!makeFile(certNamePath, derBase64)) {
                return -5;
            }

            if (!makeFile(privateKeyPath, keyBase64)) {
                return -6;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Runs on the AsyncTask worker thread, so every callback method is called off the main thread.
     */
    private void sendRequest(String api, String method, String param, CFCertTransferInterface callback) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(api).openConnection();
            con.setConnectTimeout(timeout * 1000);
            con.setReadTimeout(timeout * 1000);
            con.addRequestProperty("Content-Type", "application/json;charset=UTF-8");
            con.addRequestProperty("Authorization", "Bearer " + token);
            con.setRequestMethod(method);

            // Only POST carries a body, written as UTF-8 JSON before the response code is read.
            if (method.equalsIgnoreCase("POST")) {
                con.setDoOutput(true);
                OutputStream os = con.getOutputStream();
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                bw.write(param);
                bw.flush();
                os.close();
            } else {
                con.setDoOutput(false);
            }

            StringBuilder sb = new StringBuilder();
            // Any status other than 200 skips parsing and goes to onFail with the numeric status
            // as text, for example "404".
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
                char tempChar[] = new char[BUFFER_SIZE];
                int readLength = 0;

                while ((readLength = br.read(tempChar, 0, BUFFER_SIZE)) != -1) {
                    sb.append(tempChar, 0, readLength);
                }

                br.close();

                // The reply must hold result, with code and message, and a data object. If any of
                // these is missing, getJSONObject or getString throws and the callback gets onFail
                // with -999.
                JSONObject jsonObject = new JSONObject(sb.toString());
                JSONObject result = jsonObject.getJSONObject("result");
                JSONObject data = jsonObject.getJSONObject("data");

                String code = result.getString("code");
                String message = result.getString("message");

                // The callback's interface chooses the handler; a callback implementing several
                // interfaces gets only the first match in this order.
                if (callback instanceof CFCertAuthNumberInterface) {
                    // CF-00000 is the success code; on any other code the auth number is passed as
                    // an empty string.
                    if (!isNull(code) && code.equals("CF-00000")) {
                        ((CFCertAuthNumberInterface) callback).onAuthNumber(data.getString("authNo"), code, message);
                    } else {
                        ((CFCertAuthNumberInterface) callback).onAuthNumber("", code, message);
                    }
                } else if (callback instanceof CFCertExportInterface) {
                    if (!isNull(code) && code.equals("CF-00000")) {
                        String status = data.getString("status");
                        // Export counts as successful only when data.status is 1.
                        if (!isNull(status) && status.equals("1"))
                            ((CFCertExportInterface) callback).onExport(true, code, message);
                        else
                            ((CFCertExportInterface) callback).onExport(false, code, message);
                    } else {
                        ((CFCertExportInterface) callback).onExport(false, code, message);
                    }
                } else if (callback instanceof CFCertImportInterface) {
                    if (!isNull(code) && code.equals("CF-00000")) {
                        String status = data.getString("status");
                        // Stored before the status check, so a success code with a status other
                        // than 2 still leaves the PFX available to completeImportCertification.
                        importPfxBase64 = data.getString("pfxFile");

                        if (!isNull(status) && status.equals("2"))
                            ((CFCertImportInterface) callback).onImport(true, code, message);
                        else
                            ((CFCertImportInterface) callback).onImport(false, code, message);
                    } else {
                        ((CFCertImportInterface) callback).onImport(false, code, message);
                    }
                }
            } else {
                callback.onFail(String.valueOf(con.getResponseCode()), con.getResponseMessage());
            }
        } catch (Exception e) {
            // Network, stream and JSON errors all report code -999 with the exception message.
            callback.onFail("-999", e.getMessage());
        } finally {
            // Closes the response stream too, also when reading it fails.
            if (con != null)
                con.disconnect();
        }
    }

    /**
     * True for null, for text that is blank after trimming, or for the literal text null; used
     * both for inputs and for JSON values.
     */
    private boolean isNull(String value) {
        if (value == null || value.trim().length() < 1 || value.equals("null")) {
            return true;
        }
        return false;
    }

    /**
     * Compares canonical paths, which resolve .. and symlinks. The added separator keeps /x/NPKI2
     * from counting as inside /x/NPKI.
     */
    private boolean isInsideDirectory(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return targetPath.startsWith(basePath);
    }

    /**
     * Replaces any existing file with the Base64-decoded bytes; returns false on blank input or on
     * any decode or write error.
     */
    private boolean makeFile(String path, String base64) {
        boolean isRet = false;

        if (isNull(base64) || isNull(path))
            return isRet;

        FileOutputStream fos = null;
        try {
            File dFile = new File(path);
            if (dFile.exists()) {
                dFile.delete();
            }

            dFile.createNewFile();
            fos = new FileOutputStream(dFile);

            byte[] baData = Base64.decode(base64.toCharArray());
            fos.write(baData);

            fos.flush();
            isRet = true;

        } catch (Exception ex) {
            isRet = false;
            ex.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {

                }
            }
        }
        return isRet;
    }

    /**
     * Each instance runs once and carries one request's URL, method, body and callback to
     * sendRequest off the main thread.
     */
    class CodefBackgroundTask extends AsyncTask<Void, Void, Void> {
        String apiName = "";
        String method = "";
        String param = "";
        CFCertTransferInterface callback;

        CodefBackgroundTask(String api, String m, String p, CFCertTransferInterface c) {
            apiName = api;
            method = m;
            param = p;
            this.callback = c;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            sendRequest(apiName, method, param, callback);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

        }
    }
}
