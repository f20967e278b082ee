// Stands in for the broadcaster's schedule servers: day lists, details, now-on-air and simulcast banners, computed from stubs/data/schedule.txt.
package stub;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TreeMap;

import static stub.StubServer.*;

class Schedule {
	static final String[] SERVICES = { "n1", "n2", "n3" };
	static final String[] DAYS = { "sun", "mon", "tue", "wed", "thu", "fri", "sat" };

	static class Ev {
		String code, svc, site, flags, title, content;
		long start, end;
		String id(){ return code + "-" + svc + "-" + fmt("yyyyMMddHHmm", start); }
	}

	/** 00:00 (JST) of the calendar day of the broadcast day that holds t (days start at 05:00). */
	static long dayOf(long t){
		Calendar c = new GregorianCalendar(TZ);
		c.setTimeInMillis(t - 5 * HOUR);
		return midnight(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
	}
	static long midnight(int y, int m, int d){
		Calendar c = new GregorianCalendar(TZ);
		c.clear();
		c.set(y, m - 1, d);
		return c.getTimeInMillis();
	}

	static boolean onDay(String days, int dow){
		for(String tok : days.split(",")){
			String[] ab = tok.trim().split("-");
			if(ab[0].equals("daily")) return true;
			int a = indexOf(ab[0]), b = ab.length > 1 ? indexOf(ab[1]) : a;
			if(a <= b ? (a <= dow && dow <= b) : (dow >= a || dow <= b)) return true;
		}
		return false;
	}
	static int indexOf(String day){
		for(int i = 0; i < DAYS.length; ++i) if(DAYS[i].equals(day)) return i;
		throw new IllegalArgumentException("bad day: " + day);
	}

	/** Programmes of one broadcast day (from day0 + 5 h to day0 + 29 h) for an area code and service. */
	static List<Ev> day(String code, String svc, long day0) throws Exception{
		Calendar c = new GregorianCalendar(TZ);
		c.setTimeInMillis(day0);
		int dow = c.get(Calendar.DAY_OF_WEEK) - 1;
		TreeMap<Integer, String[]> slots = new TreeMap<>();
		for(String[] row : rows("schedule.txt")){
			if(!row[0].equals(svc) || !onDay(row[2], dow)) continue;
			boolean local = row[1].equals(code);
			if(!local && !row[1].equals("*")) continue;
			String[] hm = row[3].split(":");
			int min = Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
			if(min < 5 * 60) min += 24 * 60;
			if(local || !slots.containsKey(min) || slots.get(min)[1].equals("*")) slots.put(min, row);
		}
		List<Ev> list = new ArrayList<>();
		for(Integer min : slots.keySet()){
			String[] row = slots.get(min);
			Ev e = new Ev();
			e.code = code;
			e.svc = svc;
			e.site = row[4];
			e.flags = row[5];
			e.title = row[6];
			e.content = row.length > 7 ? row[7] : "";
			e.start = day0 + min * MIN;
			Integer next = slots.higherKey(min);
			e.end = day0 + (next != null ? next : 29 * 60) * MIN;
			list.add(e);
		}
		return list;
	}

	static boolean knownArea(String code) throws Exception{
		for(String[] a : areas()) if(code.equals(a[2]) || code.equals(a[3])) return true;
		return false;
	}

	static String item(Req r, Ev e){
		boolean filler = e.flags.contains("filler");
		return obj(
			"id", q(e.id()),
			"event_id", q(e.id()),
			"service", obj("id", q(e.svc)),
			"area", obj("id", q(e.code)),
			"start_time", q(iso(e.start)),
			"end_time", q(iso(e.end)),
			"title", q(e.title),
			"subtitle", q(""),
			"content", q(e.content),
			"act", q(""),
			"music", q(""),
			"free", q(""),
			// the app reads the rebroadcast flag from the key ""
			"flags", e.flags.contains("re") ? obj("", q("1")) : null,
			"url", obj("pc", q(r.base + "/page/program.html?id=" + e.site), "short", q("")),
			"codes", filler ? obj("code", q("0000000")) : null,
			"extra", e.flags.contains("goods") ? obj("goods", obj("book", obj("url", q(r.base + "/page/program.html?id=" + e.site + "&goods=1")))) : null,
			"site_id", q(e.site),
			"images", obj("thumbnail_m", obj("url", q(r.base + "/img/640x360/prog_" + e.site + ".png"), "width", q("640"), "height", q("360"))));
	}

	/** {"list":{"n1":[...]}} for the requested area, service and broadcast date. */
	static String dayList(Req r) throws Exception{
		if(!knownArea(r.g(1))) return null;
		long day0 = midnight(Integer.parseInt(r.g(3)), Integer.parseInt(r.g(4)), Integer.parseInt(r.g(5)));
		List<String> items = new ArrayList<>();
		for(Ev e : day(r.g(1), r.g(2), day0)) items.add(item(r, e));
		return obj("list", obj(r.g(2), arr(items)));
	}

	/** One programme by id (area-service-yyyyMMddHHmm); null (404) when no such broadcast exists. */
	static String detail(Req r) throws Exception{
		String code = r.g(1), svc = r.g(2), id = r.g(3);
		if(!knownArea(code) || !id.startsWith(code + "-" + svc + "-")) return null;
		String t = id.substring(id.lastIndexOf('-') + 1);
		if(!t.matches("\\d{12}")) return null;
		long start = midnight(Integer.parseInt(t.substring(0, 4)), Integer.parseInt(t.substring(4, 6)), Integer.parseInt(t.substring(6, 8)))
			+ Integer.parseInt(t.substring(8, 10)) * HOUR + Integer.parseInt(t.substring(10, 12)) * MIN;
		for(Ev e : day(code, svc, dayOf(start))){
			if(e.start == start) return obj("list", obj(svc, "[" + item(r, e) + "]"));
		}
		return null;
	}

	/** Programmes around t: yesterday's, today's and tomorrow's broadcast days. */
	static List<Ev> around(String code, String svc, long t) throws Exception{
		List<Ev> list = new ArrayList<>();
		long d = dayOf(t);
		for(long day0 : new long[]{ d - DAY, d, d + DAY }) list.addAll(day(code, svc, day0));
		return list;
	}

	/** {"nowonair_list":{"n1":{"previous":..,"present":..,"following":..},..}} for an area code at the current time. */
	static String noa(Req r, String code) throws Exception{
		if(!knownArea(code)) return null;
		List<String> kv = new ArrayList<>();
		for(String svc : SERVICES){
			List<Ev> list = around(code, svc, r.now);
			int i = 0;
			while(i < list.size() && list.get(i).end <= r.now) ++i;
			if(i >= list.size() || list.get(i).start > r.now) continue;
			kv.add(svc);
			kv.add(obj("previous", i > 0 ? item(r, list.get(i - 1)) : null,
				"present", item(r, list.get(i)),
				"following", i + 1 < list.size() ? item(r, list.get(i + 1)) : null));
		}
		return obj("nowonair_list", obj(kv.toArray(new String[0])));
	}

	/** Simulcast banners: contentsid lists the ids of the site's broadcasts around now in every area. */
	static String simulBanners(Req r) throws Exception{
		String interval = "60000";
		StringBuilder sb = new StringBuilder();
		for(String[] row : rows("simul_banner.txt")){
			if(row[0].equals("reload_interval")){
				interval = row[1];
				continue;
			}
			List<String> ids = new ArrayList<>();
			for(String[] area : areas()){
				for(String svc : SERVICES){
					for(Ev e : around(area[2], svc, r.now)) if(e.site.equals(row[0])) ids.add(e.id());
				}
			}
			if(ids.isEmpty()) continue;
			sb.append("<data><contentsid>").append(String.join(",", ids)).append("</contentsid><banner>").append(esc(expand(r, row[1])))
				.append("</banner><link>").append(esc(expand(r, row[2]))).append("</link><alt>").append(esc(row[3])).append("</alt></data>\n");
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<banners reload_interval=\"" + interval + "\">\n" + sb + "</banners>\n";
	}
}
