/*
 * SeedMedia: makes the files that StubServer (the tests' and the start command's stand-in of the
 * app's content, user and update servers) serves for its seed content: one-colour PNGs for head
 * icons, thumbnails and icons, a short one-colour MP4 video (H.264 baseline, I_PCM macroblocks, so
 * no encoder is needed), a tone WAV for the songs and a zip file standing in for an update apk.
 */
package com.jalvebex.stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class SeedMedia
{
	private SeedMedia()
	{
	}

	/** A w x h PNG of one colour (0xRRGGBB). */
	static byte[] png(int rgb, int w, int h)
	{
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	/** A zip holding one text entry; served as the update apk unless a test sets real bytes. */
	static byte[] apk(String versionName)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry("version.txt"));
			zip.write(versionName.getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	/**
	 * An MP4 of w x h pixels (multiples of 16) showing one colour (Y, Cb, Cr) for the given number
	 * of seconds, one frame a second. Every frame is an IDR picture of I_PCM macroblocks.
	 */
	static byte[] mp4(int w, int h, int seconds, int yv, int cb, int cr)
	{
		byte[] sps = nal(0x67, sps(w, h));
		byte[] pps = nal(0x68, pps());
		byte[][] frames = new byte[seconds][];
		for (int i = 0; i < seconds; i++) {
			byte[] slice = nal(0x65, idrSlice(w, h, i % 2, yv, cb, cr));
			frames[i] = concat(u32(slice.length), slice);
		}
		byte[] ftyp = box("ftyp", concat("isom".getBytes(StandardCharsets.US_ASCII), u32(0x200),
				"isomiso2avc1mp41".getBytes(StandardCharsets.US_ASCII)));
		// moov goes before mdat so a player can start while downloading; its size does not depend
		// on the chunk offset, so build it once to learn the size and again with the real offset.
		int moovSize = moov(w, h, seconds, sps, pps, frames, 0).length;
		byte[] moov = moov(w, h, seconds, sps, pps, frames, ftyp.length + moovSize + 8);
		return concat(ftyp, moov, box("mdat", concat(frames)));
	}

	/** A WAV (8 kHz, mono, 16-bit PCM) playing a sine tone of the given pitch for the given seconds. */
	static byte[] wav(int seconds, int hz)
	{
		int samples = 8000 * seconds;
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVE".getBytes(StandardCharsets.US_ASCII));
		b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000)
				.putInt(16000).putShort((short) 2).putShort((short) 16);
		b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
		for (int i = 0; i < samples; i++) {
			b.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / 8000)));
		}
		return b.array();
	}

	private static byte[] sps(int w, int h)
	{
		Bits b = new Bits();
		b.u(8, 66); // profile_idc: baseline
		b.u(8, 0); // constraint flags
		b.u(8, 30); // level_idc 3.0
		b.ue(0); // seq_parameter_set_id
		b.ue(0); // log2_max_frame_num_minus4
		b.ue(2); // pic_order_cnt_type
		b.ue(1); // max_num_ref_frames
		b.u(1, 0); // gaps_in_frame_num_value_allowed_flag
		b.ue(w / 16 - 1);
		b.ue(h / 16 - 1);
		b.u(1, 1); // frame_mbs_only_flag
		b.u(1, 1); // direct_8x8_inference_flag
		b.u(1, 0); // frame_cropping_flag
		b.u(1, 0); // vui_parameters_present_flag
		b.trailing();
		return b.bytes();
	}

	private static byte[] pps()
	{
		Bits b = new Bits();
		b.ue(0); // pic_parameter_set_id
		b.ue(0); // seq_parameter_set_id
		b.u(1, 0); // entropy_coding_mode_flag: CAVLC
		b.u(1, 0); // bottom_field_pic_order_in_frame_present_flag
		b.ue(0); // num_slice_groups_minus1
		b.ue(0); // num_ref_idx_l0_default_active_minus1
		b.ue(0); // num_ref_idx_l1_default_active_minus1
		b.u(1, 0); // weighted_pred_flag
		b.u(2, 0); // weighted_bipred_idc
		b.se(0); // pic_init_qp_minus26
		b.se(0); // pic_init_qs_minus26
		b.se(0); // chroma_qp_index_offset
		b.u(1, 0); // deblocking_filter_control_present_flag
		b.u(1, 0); // constrained_intra_pred_flag
		b.u(1, 0); // redundant_pic_cnt_present_flag
		b.trailing();
		return b.bytes();
	}

	private static byte[] idrSlice(int w, int h, int idrPicId, int yv, int cb, int cr)
	{
		Bits b = new Bits();
		b.ue(0); // first_mb_in_slice
		b.ue(7); // slice_type: I, all slices
		b.ue(0); // pic_parameter_set_id
		b.u(4, 0); // frame_num
		b.ue(idrPicId);
		b.u(1, 0); // no_output_of_prior_pics_flag
		b.u(1, 0); // long_term_reference_flag
		b.se(0); // slice_qp_delta
		for (int mb = 0; mb < (w / 16) * (h / 16); mb++) {
			b.ue(25); // mb_type I_PCM
			b.align();
			for (int i = 0; i < 256; i++) {
				b.u(8, yv);
			}
			for (int i = 0; i < 64; i++) {
				b.u(8, cb);
			}
			for (int i = 0; i < 64; i++) {
				b.u(8, cr);
			}
		}
		b.trailing();
		return b.bytes();
	}

	/** NAL unit: header byte, then the payload with emulation prevention bytes. */
	private static byte[] nal(int header, byte[] rbsp)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(header);
		int zeros = 0;
		for (byte v : rbsp) {
			if (zeros >= 2 && (v & 0xff) <= 3) {
				out.write(3);
				zeros = 0;
			}
			out.write(v);
			zeros = v == 0 ? zeros + 1 : 0;
		}
		return out.toByteArray();
	}

	private static byte[] moov(int w, int h, int seconds, byte[] sps, byte[] pps, byte[][] frames, int dataOffset)
	{
		int duration = seconds * 1000;
		byte[] matrix = concat(u32(0x10000), u32(0), u32(0), u32(0), u32(0x10000), u32(0), u32(0), u32(0), u32(0x40000000));
		byte[] mvhd = full("mvhd", 0, concat(u32(0), u32(0), u32(1000), u32(duration), u32(0x10000), u16(0x100), u16(0),
				u32(0), u32(0), matrix, new byte[24], u32(2)));
		byte[] tkhd = full("tkhd", 3, concat(u32(0), u32(0), u32(1), u32(0), u32(duration), u32(0), u32(0), u16(0), u16(0),
				u16(0), u16(0), matrix, u32(w << 16), u32(h << 16)));
		byte[] mdhd = full("mdhd", 0, concat(u32(0), u32(0), u32(1000), u32(duration), u16(0x55c4), u16(0)));
		byte[] hdlr = full("hdlr", 0, concat(u32(0), "vide".getBytes(StandardCharsets.US_ASCII), new byte[12],
				"VideoHandler\0".getBytes(StandardCharsets.US_ASCII)));
		byte[] vmhd = full("vmhd", 1, new byte[8]);
		byte[] dinf = box("dinf", full("dref", 0, concat(u32(1), full("url ", 1, new byte[0]))));
		byte[] avcC = box("avcC", concat(new byte[] { 1, sps[1], sps[2], sps[3], (byte) 0xff, (byte) 0xe1 }, u16(sps.length), sps,
				new byte[] { 1 }, u16(pps.length), pps));
		byte[] avc1 = box("avc1", concat(new byte[6], u16(1), u16(0), u16(0), new byte[12], u16(w), u16(h), u32(0x480000),
				u32(0x480000), u32(0), u16(1), new byte[32], u16(0x18), u16(0xffff), avcC));
		byte[] stsd = full("stsd", 0, concat(u32(1), avc1));
		byte[] stts = full("stts", 0, concat(u32(1), u32(frames.length), u32(1000)));
		byte[] stsc = full("stsc", 0, concat(u32(1), u32(1), u32(frames.length), u32(1)));
		ByteArrayOutputStream sizes = new ByteArrayOutputStream();
		for (byte[] f : frames) {
			sizes.writeBytes(u32(f.length));
		}
		byte[] stsz = full("stsz", 0, concat(u32(0), u32(frames.length), sizes.toByteArray()));
		byte[] stco = full("stco", 0, concat(u32(1), u32(dataOffset)));
		byte[] stbl = box("stbl", concat(stsd, stts, stsc, stsz, stco));
		byte[] mdia = box("mdia", concat(mdhd, hdlr, box("minf", concat(vmhd, dinf, stbl))));
		return box("moov", concat(mvhd, box("trak", concat(tkhd, mdia))));
	}

	private static byte[] box(String type, byte[] body)
	{
		return concat(u32(body.length + 8), type.getBytes(StandardCharsets.US_ASCII), body);
	}

	private static byte[] full(String type, int flags, byte[] body)
	{
		return box(type, concat(u32(flags & 0xffffff), body));
	}

	private static byte[] u32(int v)
	{
		return new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v };
	}

	private static byte[] u16(int v)
	{
		return new byte[] { (byte) (v >>> 8), (byte) v };
	}

	private static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			out.writeBytes(p);
		}
		return out.toByteArray();
	}

	/** Bit writer for the H.264 headers: fixed-width fields and Exp-Golomb codes. */
	private static final class Bits
	{
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();
		private int cur;
		private int count;

		void u(int bits, long value)
		{
			for (int i = bits - 1; i >= 0; i--) {
				cur = (cur << 1) | (int) ((value >> i) & 1);
				if (++count == 8) {
					out.write(cur);
					cur = 0;
					count = 0;
				}
			}
		}

		void ue(int value)
		{
			int len = 32 - Integer.numberOfLeadingZeros(value + 1);
			u(len - 1, 0);
			u(len, value + 1);
		}

		void se(int value)
		{
			ue(value <= 0 ? -2 * value : 2 * value - 1);
		}

		void align()
		{
			while (count != 0) {
				u(1, 0);
			}
		}

		void trailing()
		{
			u(1, 1);
			align();
		}

		byte[] bytes()
		{
			return out.toByteArray();
		}
	}
}
