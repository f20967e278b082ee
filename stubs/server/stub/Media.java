// Stands in for the broadcaster's media servers: live and VOD HLS of silent AAC in MPEG-TS, and placeholder PNG images.
package stub;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import static stub.StubServer.*;

class Media {
	static final int RATE = 48000, SEG_MS = 6000, WINDOW = 6;
	static final int AUDIO_PID = 0x100, PMT_PID = 0x1000;
	static final long PTS_OFFSET = 126000, PTS_WRAP = 1L << 33;
	// ADTS header (AAC-LC, 48 kHz, mono, 13 bytes) and a raw block whose single section is all zero: silence
	static final byte[] FRAME = { (byte)0xFF, (byte)0xF1, 0x4C, 0x40, 0x01, (byte)0xBF, (byte)0xFC, 0x00, (byte)0xC8, 0x00, (byte)0x80, 0x23, (byte)0x80 };

	/** First AAC frame (1024 samples each) of segment n; segments average SEG_MS. */
	static long frame(long n){ return n * SEG_MS * RATE / (1000L * 1024); }
	static long segments(long frames){
		long n = 0;
		while(frame(n) < frames) ++n;
		return n;
	}

	/** Media playlist of segments first..first+count-1; total caps the frames of the last one. */
	static Resp playlist(long first, long count, long total, boolean vod){
		StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEG_MS / 1000 + "\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n");
		if(vod) sb.append("#EXT-X-PLAYLIST-TYPE:VOD\n");
		for(long n = first; n < first + count; ++n){
			long frames = Math.min(frame(n + 1), total) - frame(n);
			sb.append(String.format(Locale.US, "#EXTINF:%.5f,\n%d.ts\n", frames * 1024.0 / RATE, n));
		}
		if(vod) sb.append("#EXT-X-ENDLIST\n");
		return new Resp(200, "application/vnd.apple.mpegurl", sb.toString().getBytes());
	}

	/** Live playlist per area and station: the last WINDOW finished segments of the wall clock. */
	static Resp live(Req r) throws Exception{
		boolean known = r.g(1).equals("all");
		for(String[] a : areas()) known |= a[0].equals(r.g(1));
		if(!known) return notFound();
		long current = r.now / SEG_MS;
		if(r.g(4) == null) return playlist(current - WINDOW, WINDOW, Long.MAX_VALUE, false);
		long n = Long.parseLong(r.g(4));
		return n < current ? segment(n, Long.MAX_VALUE) : notFound();
	}

	/** MPEG-TS segment n: PAT, PMT and PES packets of silent ADTS frames, PTS following the frame count. */
	static Resp segment(long n, long total){
		long f0 = frame(n), f1 = Math.min(frame(n + 1), total);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int[] cc = new int[3];
		byte[] pat = { 0x00, (byte)0xB0, 13, 0x00, 0x01, (byte)0xC1, 0x00, 0x00, 0x00, 0x01, (byte)(0xE0 | PMT_PID >> 8), (byte)PMT_PID };
		packets(out, 0, cc, 0, psi(pat), -1);
		byte[] pmt = { 0x02, (byte)0xB0, 18, 0x00, 0x01, (byte)0xC1, 0x00, 0x00, (byte)(0xE0 | AUDIO_PID >> 8), (byte)AUDIO_PID, (byte)0xF0, 0x00,
			0x0F, (byte)(0xE0 | AUDIO_PID >> 8), (byte)AUDIO_PID, (byte)0xF0, 0x00 };
		packets(out, PMT_PID, cc, 1, psi(pmt), -1);
		for(long f = f0; f < f1; f += 32){
			int count = (int)Math.min(32, f1 - f);
			long pts = (f * 1920 + PTS_OFFSET) % PTS_WRAP; // 90 kHz ticks per frame: 1024 * 90000 / 48000
			ByteArrayOutputStream pes = new ByteArrayOutputStream();
			int len = 8 + count * FRAME.length;
			pes.write(new byte[]{ 0, 0, 1, (byte)0xC0, (byte)(len >> 8), (byte)len, (byte)0x80, (byte)0x80, 5,
				(byte)(0x21 | (pts >> 29 & 0x0E)), (byte)(pts >> 22), (byte)(pts >> 14 | 1), (byte)(pts >> 7), (byte)(pts << 1 | 1) }, 0, 14);
			for(int i = 0; i < count; ++i) pes.write(FRAME, 0, FRAME.length);
			packets(out, AUDIO_PID, cc, 2, pes.toByteArray(), (pts - 9000 + PTS_WRAP) % PTS_WRAP);
		}
		return new Resp(200, "video/mp2t", out.toByteArray());
	}

	/** A PSI section with pointer field and MPEG-2 CRC. */
	static byte[] psi(byte[] section){
		int crc = 0xFFFFFFFF;
		for(byte b : section){
			crc ^= (b & 0xFF) << 24;
			for(int i = 0; i < 8; ++i) crc = crc < 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
		}
		byte[] out = new byte[section.length + 5];
		System.arraycopy(section, 0, out, 1, section.length);
		for(int i = 0; i < 4; ++i) out[section.length + 1 + i] = (byte)(crc >> (24 - 8 * i));
		return out;
	}

	/** Splits a payload into 188-byte packets; a PCR (>= 0) goes into the first one; the last is stuffed. */
	static void packets(ByteArrayOutputStream out, int pid, int[] cc, int ci, byte[] payload, long pcr){
		int pos = 0;
		while(pos < payload.length){
			int af = pos == 0 && pcr >= 0 ? 8 : 0;
			int room = 184 - af, size = Math.min(room, payload.length - pos);
			if(size < room) af = 184 - size;
			byte[] p = new byte[188];
			p[0] = 0x47;
			p[1] = (byte)((pos == 0 ? 0x40 : 0) | pid >> 8);
			p[2] = (byte)pid;
			p[3] = (byte)((af > 0 ? 0x30 : 0x10) | cc[ci]);
			cc[ci] = (cc[ci] + 1) & 15;
			if(af > 0){
				p[4] = (byte)(af - 1);
				if(af > 1){
					java.util.Arrays.fill(p, 6, 4 + af, (byte)0xFF);
					p[5] = 0;
					if(pos == 0 && pcr >= 0){
						p[5] = 0x50; // random access, PCR
						p[6] = (byte)(pcr >> 25); p[7] = (byte)(pcr >> 17); p[8] = (byte)(pcr >> 9); p[9] = (byte)(pcr >> 1);
						p[10] = (byte)((pcr & 1) << 7 | 0x7E); p[11] = 0;
					}
				}
			}
			System.arraycopy(payload, pos, p, 4 + af, size);
			pos += size;
			out.write(p, 0, 188);
		}
	}

	/** A solid-colour RGB PNG; the colour comes from a hash of the name. */
	static byte[] png(int w, int h, int hash){
		w = Math.max(1, Math.min(w, 2048));
		h = Math.max(1, Math.min(h, 2048));
		int rgb = 0x606060 | (hash & 0x9F9F9F);
		byte[] raw = new byte[h * (1 + w * 3)];
		for(int y = 0, i = 0; y < h; ++y){
			raw[i++] = 0;
			for(int x = 0; x < w; ++x){
				raw[i++] = (byte)(rgb >> 16); raw[i++] = (byte)(rgb >> 8); raw[i++] = (byte)rgb;
			}
		}
		Deflater d = new Deflater();
		d.setInput(raw);
		d.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while(!d.finished()) z.write(buf, 0, d.deflate(buf));
		d.end();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[]{ (byte)0x89, 'P', 'N', 'G', 13, 10, 26, 10 }, 0, 8);
		chunk(out, "IHDR", new byte[]{ (byte)(w >> 24), (byte)(w >> 16), (byte)(w >> 8), (byte)w, (byte)(h >> 24), (byte)(h >> 16), (byte)(h >> 8), (byte)h, 8, 2, 0, 0, 0 });
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}
	static void chunk(ByteArrayOutputStream out, String type, byte[] data){
		CRC32 crc = new CRC32();
		crc.update(type.getBytes());
		crc.update(data);
		int n = data.length;
		long c = crc.getValue();
		out.write(new byte[]{ (byte)(n >> 24), (byte)(n >> 16), (byte)(n >> 8), (byte)n }, 0, 4);
		out.write(type.getBytes(), 0, 4);
		out.write(data, 0, n);
		out.write(new byte[]{ (byte)(c >> 24), (byte)(c >> 16), (byte)(c >> 8), (byte)c }, 0, 4);
	}
}
