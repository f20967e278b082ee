// Stands in for the broadcaster's on-demand servers: index, corner and detail JSON and HLS VOD, computed from stubs/data/ondemand.txt.
package stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static stub.StubServer.*;

class Ondemand {
	static class Prog {
		String id, series, station, genre, kana, name, corner, text, cast;
		List<Ep> eps = new ArrayList<>();
	}
	static class Ep {
		Prog p;
		int n, seconds;
		long open, close;
		String headline, title;
		boolean isOpen(long now){ return open <= now && now <= close; }
	}

	static Map<String, Prog> load(Req r) throws Exception{
		Map<String, Prog> map = new LinkedHashMap<>();
		long hour = r.now / HOUR * HOUR;
		for(String[] c : rows("ondemand.txt")){
			if(c[0].equals("P")){
				Prog p = new Prog();
				p.id = c[1]; p.series = c[2]; p.station = c[3]; p.genre = c[4]; p.kana = c[5];
				p.name = c[6]; p.corner = c[7].equals("-") ? null : c[7]; p.text = c.length > 8 ? c[8] : "";
				p.cast = c.length > 9 && !c[9].equals("-") ? c[9] : null;
				map.put(p.id, p);
			}else if(c[0].equals("E")){
				Ep e = new Ep();
				e.p = map.get(c[1]);
				e.n = e.p.eps.size();
				e.open = hour + (long)(Double.parseDouble(c[2]) * HOUR);
				e.close = hour + (long)(Double.parseDouble(c[3]) * HOUR);
				e.seconds = Integer.parseInt(c[4]);
				e.headline = c[5].equals("-") ? null : c[5];
				e.title = c[6];
				e.p.eps.add(e);
			}
		}
		return map;
	}

	/** The latest episode open now, or null. */
	static Ep latest(Prog p, long now){
		Ep best = null;
		for(Ep e : p.eps) if(e.isOpen(now) && (best == null || e.open > best.open)) best = e;
		return best;
	}

	static String onair(long t){ return fmt("M月d日(E)放送", t); }
	static String img(Req r, String name){ return r.base + "/img/320x180/" + name + ".png"; }

	/** A list row; a programme row opens its detail, a series row (p == null) its corner list. */
	static String item(Req r, Prog p, Ep ep, List<Prog> series){
		Prog first = p != null ? p : series.get(0);
		return obj(
			"program_name", q(first.name),
			"corner_name", q(p != null ? p.corner : null),
			"thumbnail_c", q(p != null && p.corner != null ? img(r, "od_" + p.id + "_c") : null),
			"thumbnail_p", q(img(r, "od_" + first.series + "_p")),
			"detail_json", q(p != null ? r.base + "/od/detail/" + p.id + ".json" : null),
			"corner_json", q(p != null ? "" : r.base + "/od/corner/" + first.series + ".json"),
			"onair_date", q(ep != null ? onair(ep.open) : ""),
			"link_url", q(null));
	}

	static List<String> seriesRows(Req r, Map<String, List<Prog>> groups){
		List<String> rows = new ArrayList<>();
		for(List<Prog> s : groups.values()){
			Prog p = s.get(0);
			rows.add(s.size() == 1 ? item(r, p, latest(p, r.now), null) : item(r, null, null, s));
		}
		return rows;
	}

	static String index(Req r, String kind) throws Exception{
		Map<String, Prog> progs = load(r);
		if(kind.equals("new")){
			List<Ep> eps = new ArrayList<>();
			for(Prog p : progs.values()) if(latest(p, r.now) != null) eps.add(latest(p, r.now));
			eps.sort((a, b) -> Long.compare(b.open, a.open));
			List<String> rows = new ArrayList<>();
			for(Ep e : eps) rows.add(item(r, e.p, e, null));
			return obj("data_list", arr(rows));
		}
		if(kind.equals("housoubi")){
			// open episodes grouped by broadcast date, newest first
			TreeMap<String, Map<String, String>> days = new TreeMap<>();
			Map<String, String> titles = new LinkedHashMap<>();
			for(Prog p : progs.values()) for(Ep e : p.eps){
				if(!e.isOpen(r.now)) continue;
				String d = fmt("yyyyMMdd", e.open);
				titles.put(d, fmt("yyyy年M月d日(E)", e.open));
				days.computeIfAbsent(d, k -> new LinkedHashMap<>()).putIfAbsent(p.id, item(r, p, e, null));
			}
			List<String> list = new ArrayList<>();
			for(String d : days.descendingKeySet()){
				list.add(obj("onair_date", q(titles.get(d)), "data_list", arr(new ArrayList<>(days.get(d).values()))));
			}
			return obj("onair_date_list", arr(list));
		}
		// genre or 50on: one row per series under each heading
		boolean genre = kind.equals("genre");
		Map<String, Map<String, List<Prog>>> heads = genre ? new LinkedHashMap<>() : new TreeMap<>();
		for(Prog p : progs.values()){
			heads.computeIfAbsent(genre ? p.genre : p.kana, k -> new LinkedHashMap<>()).computeIfAbsent(p.series, k -> new ArrayList<>()).add(p);
		}
		List<String> list = new ArrayList<>();
		for(Map.Entry<String, Map<String, List<Prog>>> h : heads.entrySet()){
			list.add(obj(genre ? "genre" : "on", q(h.getKey()), "data_list", arr(seriesRows(r, h.getValue()))));
		}
		return obj(genre ? "genre_list" : "on_list", arr(list));
	}

	static String mediaCode(Prog p){ return p.station.equals("r1") ? "05" : p.station.equals("r2") ? "06" : "07"; }
	static String mediaName(Prog p){ return p.station.equals("r1") ? "ラジオ第1" : p.station.equals("r2") ? "ラジオ第2" : "FM"; }
	static String schedule(Prog p){
		return p.eps.isEmpty() ? "" : "毎週" + fmt("E", p.eps.get(0).open) + "曜日 " + fmt("H時", p.eps.get(0).open) + "から";
	}

	/** Corner list of a series, or detail of a programme; null (404) when unknown. */
	static String page(Req r, String kind, String id) throws Exception{
		Map<String, Prog> progs = load(r);
		if(kind.equals("corner")){
			List<String> rows = new ArrayList<>();
			Prog first = null;
			for(Prog p : progs.values()){
				if(!p.series.equals(id)) continue;
				if(first == null) first = p;
				rows.add(item(r, p, latest(p, r.now), null));
			}
			if(first == null) return null;
			return obj("program_name", q(first.name), "media_name", q(mediaName(first)), "site_detail", q(first.text),
				"schedule", q(schedule(first)), "data_list", arr(rows));
		}
		Prog p = progs.get(id);
		if(p == null) return null;
		String page = r.base + "/page/program.html?id=" + p.id;
		// episodes grouped by headline (one group for those without), in catalogue order
		Map<String, List<String>> heads = new LinkedHashMap<>();
		for(Ep e : p.eps){
			String key = p.id + "_" + e.n;
			heads.computeIfAbsent(e.headline == null ? "\u0000" : e.headline, k -> new ArrayList<>()).add(obj(
				"open_time", q(iso(e.open)),
				"close_time", q(iso(e.close)),
				"file_title", q(e.title),
				"file_title_sub", q(""),
				"file_name", q(r.base + "/od/hls/" + key + "/index.m3u8"),
				"share_url", q(page),
				"aa_measurement_id", q("vod"),
				"aa_vinfo1", q(p.name),
				"aa_vinfo2", q(p.id),
				"aa_vinfo3", q(key),
				"aa_vinfo4", q(iso(e.open)),
				"onair_date", q(onair(e.open))));
		}
		List<String> details = new ArrayList<>();
		for(Map.Entry<String, List<String>> h : heads.entrySet()){
			String name = h.getKey().equals("\u0000") ? null : h.getKey();
			details.add(obj("headline", q(name), "headline_sub", q(""), "headline_image", q(img(r, "od_" + p.id + "_h")), "file_list", arr(h.getValue())));
		}
		return obj("main", obj(
			"program_name", q(p.name),
			"site_detail", q(p.text),
			"corner_name", q(p.corner),
			"corner_detail", q(p.corner != null ? p.text : null),
			"media_code", q(mediaCode(p)),
			"site_id", q(p.id),
			"official_url", q(page),
			"media_name", q(mediaName(p)),
			"schedule", q(schedule(p)),
			"cast", q(p.cast),
			"thumbnail_p", q(img(r, "od_" + p.series + "_p")),
			"thumbnail_c", q(p.corner != null ? img(r, "od_" + p.id + "_c") : null),
			"share_url", q(page),
			"detail_list", arr(details)));
	}

	/** VOD playlist or segment of an episode; 404 while the episode is not open. */
	static Resp hls(Req r) throws Exception{
		Prog p = load(r).get(r.g(1));
		int n = Integer.parseInt(r.g(2));
		if(p == null || n >= p.eps.size() || !p.eps.get(n).isOpen(r.now)) return notFound();
		long frames = p.eps.get(n).seconds * (long)Media.RATE / 1024;
		if(r.g(4) == null) return Media.playlist(0, Media.segments(frames), frames, true);
		long seg = Long.parseLong(r.g(4));
		if(seg >= Media.segments(frames)) return notFound();
		return Media.segment(seg, frames);
	}
}
