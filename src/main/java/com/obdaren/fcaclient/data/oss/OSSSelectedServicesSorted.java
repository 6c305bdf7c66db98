/*
 * Keeps the user's chosen services in three typed lists (factory-required, dealer-recommended and
 * repairs) along with an optional price summary. Removing a service drops the summary, because its
 * totals no longer match the selection. Gson handles string round-tripping. Equality and hashing
 * look only at each list's null-ness, its size and its set of ids; order and the summary are
 * ignored.
 */
package com.obdaren.fcaclient.data.oss;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class OSSSelectedServicesSorted implements Serializable {

	public OSSSelectedServicesSorted(){}

	public OSSSelectedServicesSorted(ArrayList<OSSService.FactoryRequired> frs,
			ArrayList<OSSService.DealerRecommended> drs,
			ArrayList<OSSService.Repair> repair,
			OSSServicesPriceSummary summary) {
		super();
		this.frs = frs;
		this.drs = drs;
		this.repair = repair;
		this.summary = summary;
	}

	/**
	 * The lists are held by reference, so changes made through the getters or by removeServiceById
	 * affect the caller's lists too.
	 */
	ArrayList<OSSService.FactoryRequired> frs;
	ArrayList<OSSService.DealerRecommended> drs;
	ArrayList<OSSService.Repair> repair;

	OSSServicesPriceSummary summary;

	public void removeServiceById(String id) {

		// Short-circuit evaluation means only the first list that holds the id loses an entry; the
		// same id in a later list stays.
		if (removeServiceByIdFromList(frs, id)
				|| removeServiceByIdFromList(drs, id)
				|| removeServiceByIdFromList(repair, id)) {

			// The summary is cleared because its totals no longer describe the smaller selection.
			summary = null;

		}

	}

	/**
	 * Returns true only when an entry was removed. A null list, an empty list or no match all
	 * return false.
	 */
	private boolean removeServiceByIdFromList(
			List<? extends OSSService> serviceList, String id) {

		boolean ret = false;

		if (serviceList != null && serviceList.size() > 0) {

			int idxToRemove = -1;

			for (int j = 0; j < serviceList.size(); j++) {
				if (serviceList.get(j).getId().equals(id)) {
					idxToRemove = j; // with duplicates, only the last one is removed
				}
			}

			// actually remove the element from the list
			if (idxToRemove != -1) {
				// idxToRemove is an int, so remove(int) runs and removes by position, not by
				// element.
				serviceList.remove(idxToRemove);
				ret = true;
			}

		}

		return ret;

	}

	public ArrayList<OSSService.FactoryRequired> getSelectedFactoryRequiredServices() {
		return frs;
	}

	public ArrayList<OSSService.DealerRecommended> getSelectedDealerRecommendedServices() {
		return drs;
	}

	public ArrayList<OSSService.Repair> getSelectedRepairs() {
		return repair;
	}

	public OSSServicesPriceSummary getSummary() {
		return summary;
	}

	public void setSummary(OSSServicesPriceSummary summary) {
		this.summary = summary;
	}

	/**
	 * Uses a default Gson, with no custom adapters, in both directions.
	 */
	public static String serialize(OSSSelectedServicesSorted obj) {
		return new Gson().toJson(obj);
	}

	public static OSSSelectedServicesSorted deserialize(String str)
			throws JsonParseException {
		return new Gson().fromJson(str, OSSSelectedServicesSorted.class);
	}
	
	/**
	 * Example: ids [a,b] and [b,a] compare equal. [a,a] and [a,b] have the same size, but their id
	 * sets {a} and {a,b} differ, so the result is false. [a,a,b] and [a,b,b] compare equal,
	 * because duplicates fold into the sets.
	 */
	@Override
	public boolean equals(Object o) {
		
		OSSSelectedServicesSorted other;
		
		try{
			// An object of another class makes the cast throw, and that case returns false.
			other = (OSSSelectedServicesSorted) o;
		}catch(ClassCastException e)
		{
			return false;
		}
		
		// The first check needs both lists to be null, or both non-null and of the same size; the
		// two lines below repeat it for the other lists.
		if((frs==null&&other.frs!=null)||(frs!=null&&other.frs==null)||(frs!=null&&other.frs!=null&&(frs.size()!=other.frs.size()))) return false;
		
		if((drs==null&&other.drs!=null)||(drs!=null&&other.drs==null)||(drs!=null&&other.drs!=null&&(drs.size()!=other.drs.size()))) return false;
		
		if((repair==null&&other.repair!=null)||(repair!=null&&other.repair==null)||(repair!=null&&other.repair!=null&&(repair.size()!=other.repair.size()))) return false;
		
		// The two sets are reused for each list. They are cleared between lists so ids from one
		// category never mix with another.
		HashSet<String> ids = new HashSet<String>();
		HashSet<String> otherIds = new HashSet<String>();
		
		if(frs!=null&&other.frs!=null)
		{
			// for frs
			for(OSSService s : frs)
				ids.add(s.getId());
			for(OSSService s : other.frs)
				otherIds.add(s.getId());
			
			// Two checks of containment, one in each direction, amount to set equality.
			for(String id : ids)
				if(!otherIds.contains(id)) return false;
			for(String id : otherIds)
				if(!ids.contains(id)) return false;
		}
		
		ids.clear();
		otherIds.clear();
		
		if(drs!=null&&other.drs!=null)
		{
			// for drs
			for(OSSService s : drs)
				ids.add(s.getId());
			for(OSSService s : other.drs)
				otherIds.add(s.getId());
			
			for(String id : ids)
				if(!otherIds.contains(id)) return false;
			for(String id : otherIds)
				if(!ids.contains(id)) return false;
		}
		
		ids.clear();
		otherIds.clear();
		
		if(repair!=null&&other.repair!=null)
		{
			// for repairs
			for(OSSService s : repair)
				ids.add(s.getId());
			for(OSSService s : other.repair)
				otherIds.add(s.getId());
			
			for(String id : ids)
				if(!otherIds.contains(id)) return false;
			for(String id : otherIds)
				if(!ids.contains(id)) return false;
		}
		
		return true;
	}
	
	@Override
	public int hashCode() {
		// The hash is built from the same inputs that equals uses (null-ness, size and id set), so
		// equal objects hash the same. With all three lists null, (21+0)*7+0 = 147, and 147*7+0 =
		// 1029.
		int hashCode=21;
		hashCode=(hashCode+listHash(frs))*7+listHash(drs);
		hashCode=hashCode*7+listHash(repair);
		return hashCode;
	}

	private static int listHash(List<? extends OSSService> list) {
		// A null list hashes to 0. That is separate from an empty list, whose value is the empty
		// set's hash 0 times 31, plus size 0, which is also 0.
		if (list == null) return 0;
		HashSet<String> ids = new HashSet<String>();
		for (OSSService s : list)
			ids.add(s.getId());
		return ids.hashCode() * 31 + list.size();
	}
}
