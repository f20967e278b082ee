/*
 * Pairs a stream spec with the program currently airing on it, and gives a list type that looks
 * entries up by area id and station index. Each findCPI overload reduces its input to that id and
 * index, scans the list in order and returns the first matching entry, or null. Each findProgram
 * unwraps that entry's program.
 */
package jp.evnedor.netradio.helper;

import java.util.ArrayList;

import jp.evnedor.netradio.RadiruProgram;
import jp.evnedor.netradio.common.RadiruArea;
import jp.evnedor.netradio.common.RadiruStation;
import jp.evnedor.netradio.common.RadiruStreamSpec;

public class CurrentProgramInfo{
	public RadiruStreamSpec stream;
	public RadiruProgram program;
	
	static public class List extends ArrayList<CurrentProgramInfo>{

		/**
		 * A null spec, or a spec with a null area or station, yields null. If two entries share an
		 * area and station, only the first is ever returned.
		 */
		public CurrentProgramInfo findCPI(RadiruStreamSpec ss){
			if(ss != null && ss.area != null && ss.station != null){
				String area_id = ss.area.id;
				int station_id = ss.station.index;
				for(CurrentProgramInfo pi : this){
					// Every entry must carry a stream, because it is dereferenced here without a
					// check.
					if(pi.stream.equalsAreaStation(area_id,station_id))
						return pi;
				}
			}
			return null;
		}

		public CurrentProgramInfo findCPI(RadiruArea area,RadiruStation station){
			if(area != null && station != null){
				String area_id = area.id;
				int station_id = station.index;
				for(CurrentProgramInfo pi : this){
					if(pi.stream.equalsAreaStation(area_id,station_id))
						return pi;
				}
			}
			return null;
		}

		public CurrentProgramInfo findCPI(String area_id,int station_id){
			if(area_id == null) return null;
			for(CurrentProgramInfo pi : this){
				if(pi.stream.equalsAreaStation(area_id,station_id))
					return pi;
			}
			return null;
		}

		public RadiruProgram findProgram(RadiruArea area,int station_id){
			if(area == null) return null;
			CurrentProgramInfo pi = findCPI(area.id,station_id);
			// An entry's program can itself be null when nothing is airing on that stream, so null
			// here means either no entry or no current program.
			return pi != null ? pi.program : null;
		}

		public RadiruProgram findProgram(RadiruArea area,RadiruStation station){
			CurrentProgramInfo pi = findCPI(area,station);
			return pi == null ? null : pi.program;
		}

		public RadiruProgram findProgram(RadiruStreamSpec ss){
			CurrentProgramInfo pi = findCPI(ss);
			return pi == null ? null : pi.program;
		}

	}
}
