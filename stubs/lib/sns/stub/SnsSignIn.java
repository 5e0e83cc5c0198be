// Stand-in for the Sina Weibo and QQ (Tencent) OAuth SDKs. Those are outside sign-in services and
// are not rebuilt here. This replaces their authorize step for usermanger.LoginActivity: no browser,
// no network. It hands back what the step yields, an access token and the SNS user id, for the
// account name the user typed.
package sns.stub;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class SnsSignIn {

	private static final SecureRandom sRandom = new SecureRandom();

	private String mAccessToken;
	private String mUid;

	private SnsSignIn(String accessToken, String uid) {
		mAccessToken = accessToken;
		mUid = uid;
	}

	/**
	 * Signs account in at the SNS source (1 Sina, 2 QQ). The uid is the same every time for one
	 * source and account; the token is new on every sign-in.
	 */
	public static SnsSignIn signIn(int source, String account) {
		byte[] digest;
		try {
			// The uid is an MD5 of source and account, where the real authorize step gets it from
			// the SNS server.
			digest = MessageDigest.getInstance("MD5").digest((source + ":" + account).getBytes(Charset.forName("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		// A positive decimal number from the first 8 bytes of the digest, as SNS uids are numeric.
		byte[] head = new byte[8];
		System.arraycopy(digest, 0, head, 0, 8);
		String uid = new BigInteger(1, head).toString();
		String token = new BigInteger(128, sRandom).toString(16);
		return new SnsSignIn(token, uid);
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public String getUid() {
		return mUid;
	}
}
