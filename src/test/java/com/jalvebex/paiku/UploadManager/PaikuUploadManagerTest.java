/*
 * Drives PaikuUploadManager against the test server with one recorded video stored as a local
 * node, and checks how the file is sent in blocks. Block offsets and lengths are read back from
 * the upload client's log lines; the node's upload status and server id come from the database,
 * and the uploaded file is fetched through its player URL to compare with the local bytes. Tests
 * switch the network between Wi-Fi, cellular and none and send the connectivity broadcast so the
 * manager reacts, covering block sizes, the cellular setting, failures and resuming from the
 * server's range.
 */
package com.jalvebex.paiku.UploadManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;

import com.cr_wd.android.network.HttpHandler;
import com.cr_wd.android.network.HttpResponse;
import com.jalvebex.paiku.ServerTestCase;
import com.jalvebex.paiku.Utils.PaikuGlobalDef;
import com.jalvebex.paiku.Utils.PaikuPreference;
import com.jalvebex.paiku.Utils.PaikuServerClient;
import com.jalvebex.paiku.Utils.XMLReader;
import com.jalvebex.paiku.content.PaikuNode;
import com.jalvebex.paiku.db.PaikuDBManager;
import com.jalvebex.paiku.usermanger.UserManager;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class PaikuUploadManagerTest extends ServerTestCase
{
	/**
	 * One match per block the client logs: group 1 is the offset, group 2 the length, both
	 * decimal.
	 */
	private static final Pattern BLOCK = Pattern.compile("start upload item from: (\\d+), length: (\\d+)");
	private File video;

	@Before
	public void signedInWithARecording() throws Exception
	{
		signIn(1, "1000001");
		// nanoTime in the name keeps each test's file apart from earlier ones.
		video = new File(PaikuGlobalDef.PAIKU_MY_VIDEO_PATH, "upload_" + System.nanoTime() + ".mp4");
		video.getParentFile().mkdirs();
		// 1,500,000 seeded random bytes are the same every run and are a multiple of neither
		// 1,048,576 nor 51,200, so the last block is always short.
		byte[] data = new byte[1500000];
		new Random(7).nextBytes(data);
		Files.write(video.toPath(), data);
		// The thumbnail's bytes are later compared with what the server returns at
		// paikuServerThumbUrl.
		File thumb = new File(video.getPath() + ".kaj");
		Files.write(thumb.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 });
		// as VideoPublishActivity stores it
		PaikuNode node = new PaikuNode();
		node.paikuURL = video.getPath();
		node.paikuArtURL = thumb.getPath();
		node.paikuTitle = "Upload test";
		node.paikuShareMode = 1;
		node.paikuDuration = 3;
		node.paikuWidth = 480;
		node.paikuHeight = 640;
		node.paikuTakenUserId = node.paikuOwnerUserId = UserManager.Instance().getMyUserId();
		node.paikuTakenTime = System.currentTimeMillis();
		PaikuDBManager.getInstance().insertPaikuNode(node);
	}

	/** Tells the app that the network() changed, as Android does. */
	private static void announce()
	{
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** Starts an upload on cellular and loses the network while its first block is on its way. */
	private static void cutOffAfterTheFirstBlock() throws InterruptedException
	{
		PaikuPreference.saveUploadAllowedViaCellular(true);
		network(ConnectivityManager.TYPE_MOBILE);
		PaikuUploadManager.getInstance().startUpload();
		// Waiting for exactly one logged block puts the network loss after the first block has
		// started.
		waitFor(() -> blocks().size() == 1);
		network(null);
		// Status 1 is the failed state; the broadcast goes out only after it, while there is still
		// no network.
		waitFor(() -> stored().paikuUploadStatus == 1);
		announce();
	}

	private static PaikuNode stored()
	{
		// Each test inserts one node, so the first row is that node.
		Cursor c = PaikuDBManager.getInstance().queryMyPaikuNodes();
		c.moveToFirst();
		PaikuNode node = new PaikuNode(c);
		c.close();
		return node;
	}

	/** (offset, length) of each block the app sent, from its own log. */
	private static List<int[]> blocks()
	{
		List<int[]> list = new ArrayList<>();
		// ShadowLog keeps every log call of the test, so the list grows as blocks go out and
		// includes retries: a block sent three times appears three times.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PaikuUploadHttpClient")) {
			Matcher m = BLOCK.matcher(item.msg);
			if (m.find()) {
				list.add(new int[] { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) });
			}
		}
		return list;
	}

	private static byte[] get(String url) throws Exception
	{
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/** The item's file as the player finds it (item.getplayurl). */
	private static byte[] served(PaikuNode node) throws Exception
	{
		// Set by the callback to a URL, an exception's text or "error"; the wait below ends when
		// any of them is there.
		String[] url = new String[1];
		PaikuServerClient.Instance().getPaikuPlayerUrl(node.paikuId, new HttpHandler() {
			@Override
			public void onSuccess(HttpResponse r)
			{
				try {
					// The play URL is item_url under response.PlayUrlList.PlayUrl in the reply's
					// XML.
					url[0] = (String) XMLReader.retrieveXMLMapForPath(XMLReader.parseToHashMap(r.getResponseString()), "response.PlayUrlList.PlayUrl.item_url");
				} catch (Exception e) {
					url[0] = e.toString();
				}
			}

			@Override
			public void onStart(HttpResponse r)
			{
			}

			@Override
			public void onRetry(HttpResponse r)
			{
			}

			@Override
			public void onError(HttpResponse r)
			{
				url[0] = "error";
			}

			@Override
			public void onCancel(HttpResponse r)
			{
			}
		});
		waitFor(() -> url[0] != null);
		// When the lookup failed, url[0] is no URL and get throws, failing the test.
		return get(url[0]);
	}

	/** Uploads on Wi-Fi while the server answers the status request with stat and each block with a gateway's error page, until the item fails. */
	private static void failsOn(String stat) throws Exception
	{
		server.setReply("upload.stat", stat);
		server.setReply("upload.uploaditem", "Bad gateway");
		network(ConnectivityManager.TYPE_WIFI);
		PaikuUploadManager.getInstance().startUpload();
		waitFor(() -> stored().paikuUploadStatus == 1);
	}

	@Test
	public void aStatusReplyThatIsNoXmlFailsTheItem() throws Exception
	{
		failsOn("Bad gateway");
		// The item fails before any block is sent when the status reply cannot be read.
		assertTrue(blocks().isEmpty());
	}

	@Test
	public void aBlockReplyThatIsNoXmlIsRetriedThenFailsTheItem() throws Exception
	{
		// With range 0 sending starts at offset 0, and three block sends are logged before the
		// item fails.
		failsOn("<response rc=\"0\"><range>0</range></response>");
		assertEquals(3, blocks().size());
	}

	@Test
	public void aRecordingDeletedWhileItGoesUpFailsAndFailsAgainOnTheNextConnection() throws Exception
	{
		PaikuPreference.saveUploadAllowedViaCellular(true);
		network(ConnectivityManager.TYPE_MOBILE);
		PaikuUploadManager.getInstance().startUpload();
		waitFor(() -> !blocks().isEmpty());
		// Deleting the file once a block has gone out makes the upload fail part-way.
		video.delete();
		waitFor(() -> stored().paikuUploadStatus == 1);
		// The failure count is taken after the first failure; the single announcement must add two
		// more failure broadcasts.
		long failed = broadcasts(PaikuUploadManager.ACTION_UPLOAD_FAILED);
		announce();
		waitFor(() -> broadcasts(PaikuUploadManager.ACTION_UPLOAD_FAILED) == failed + 2);
	}

	@Test
	public void onWifiTheRecordingGoesUpInMegabyteBlocksAndGetsItsServerId() throws Exception
	{
		network(ConnectivityManager.TYPE_WIFI);
		PaikuUploadManager.getInstance().startUpload();
		waitFor(() -> stored().paikuId > 0);

		// 1,500,000 bytes in 1,048,576-byte blocks: offset 0 with a full block, then offset
		// 1,048,576 with the remaining 451,424.
		assertEquals(2, blocks().size());
		assertArrayEquals(new int[] { 0, 1048576 }, blocks().get(0));
		assertArrayEquals(new int[] { 1048576, 1500000 - 1048576 }, blocks().get(1));
		PaikuNode node = stored();
		// The video and the thumbnail both come back from the server byte for byte.
		assertArrayEquals(Files.readAllBytes(video.toPath()), served(node));
		assertArrayEquals(Files.readAllBytes(new File(node.paikuArtURL).toPath()), get(node.paikuServerThumbUrl));
		// The finished broadcast carries the node's server id and its local row id.
		Intent done = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> PaikuUploadManager.ACTION_UPLOAD_FINISHED.equals(i.getAction())).findFirst().get();
		assertEquals(node.paikuId, done.getLongExtra(PaikuUploadManager.KEY_UPLOAD_ITEM_PAIKU_ID, 0));
		assertEquals(node.miID, done.getLongExtra(PaikuUploadManager.KEY_UPLOAD_ITEM_DB_ID, 0));
	}

	@Test
	public void onCellularItWaitsForTheSettingThenSendsFiftyKilobyteBlocks() throws Exception
	{
		network(ConnectivityManager.TYPE_MOBILE);
		PaikuUploadManager.getInstance().startUpload();
		// With the cellular setting off nothing is sent, even after time to start.
		Thread.sleep(300);
		idle();
		assertTrue(blocks().isEmpty());

		PaikuPreference.saveUploadAllowedViaCellular(true);
		announce();
		waitFor(() -> stored().paikuId > 0);
		// (1,500,000 + 51,199) / 51,200 is the block count rounded up: 29.3 becomes 30.
		assertEquals((1500000 + 51199) / 51200, blocks().size());
		// The second block starts at 51,200 and is full length.
		assertArrayEquals(new int[] { 51200, 51200 }, blocks().get(1));
	}

	@Test
	public void anUploadCutOffAfterItsFirstBlockResumesFromTheServersRange() throws Exception
	{
		cutOffAfterTheFirstBlock();
		// The cut-off upload was reported as failed.
		assertTrue(broadcasts(PaikuUploadManager.ACTION_UPLOAD_FAILED) > 0);

		// On Wi-Fi the upload resumes at 51,200 with a 1,048,576-byte block, and the remaining
		// 400,224 bytes make the third block.
		network(ConnectivityManager.TYPE_WIFI);
		announce();
		waitFor(() -> stored().paikuId > 0);
		List<int[]> sent = blocks();
		assertEquals(3, sent.size());
		assertArrayEquals(new int[] { 0, 51200 }, sent.get(0));
		assertArrayEquals(new int[] { 51200, 1048576 }, sent.get(1));
		assertArrayEquals(Files.readAllBytes(video.toPath()), served(stored()));
	}

	@Test
	public void aFileTheServerCannotCheckIsSentAgainFromTheStartAfter8015() throws Exception
	{
		cutOffAfterTheFirstBlock();
		// the rest of the file changes under the same file key (same path, size and time)
		long time = video.lastModified();
		try (RandomAccessFile f = new RandomAccessFile(video, "rw")) {
			f.seek(1400000);
			f.write(new byte[1000]);
		}
		// Restoring the modified time keeps path, size and time unchanged, so only the 1,000 bytes
		// at 1,400,000 differ.
		video.setLastModified(time);

		network(ConnectivityManager.TYPE_WIFI);
		announce();
		waitFor(() -> stored().paikuId > 0);
		List<int[]> sent = blocks();
		// Entry 1 resumes at 51,200 as before; entry 3 starts again at offset 0 with a Wi-Fi
		// block, so the current file is sent whole.
		assertArrayEquals(new int[] { 51200, 1048576 }, sent.get(1));
		assertArrayEquals(new int[] { 0, 1048576 }, sent.get(3));
		assertArrayEquals(Files.readAllBytes(video.toPath()), served(stored()));
	}
}
