/*
 * Keeps an ordered list of filter items, each applying one Filter over a span of a fixed-length
 * timeline with its own shader parameter values. insertItem is the main entry point: it clamps a
 * new item to the timeline, then either halves the item found at a chosen time or fits the new
 * item into the gap between its neighbours. splitItem and replaceItemFilter build on that list and
 * its order. Separate start and end times, readable as seconds or as a fraction of the length,
 * mark a range on the timeline independent of the items.
 */
package com.mobile.bizo.videofilters;

import com.mobile.bizo.videofilters.Filter.ShaderUserParam;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class FilterTimeline implements Serializable {

	/**
	 * One filter applied from startTime to endTime, with a value for each of the filter's shader
	 * user parameters.
	 */
	public static class FilterTimelineItem implements Serializable {

        protected Filter filter;
        protected float startTime;
        protected float endTime;
        protected LinkedHashMap<ShaderUserParam,Float> params;

        public FilterTimelineItem(Filter filter,float startTime,float endTime) {
            this.filter = filter;
            this.startTime = startTime;
            this.endTime = endTime;
            // Seeds the map with every shader user parameter of the filter at its initial value,
            // in the filter's own order, which the LinkedHashMap keeps.
            this.params = new LinkedHashMap<ShaderUserParam,Float>();
            for (ShaderUserParam param:filter.getShaderUserParams()) {
                putParam(param, param.initialValue);
            }
        }

        public float getEndTime() {
			return endTime;
		}

		/**
		 * Returns the map field itself, so changes made through it change this item.
		 */
		public LinkedHashMap<ShaderUserParam, Float> getParams() {
			return params;
		}

		public float getStartTime() {
			return startTime;
		}

		public void setEndTime(float endTime) {
			this.endTime = endTime;
		}
		
		public void putParam(ShaderUserParam shaderUserParam, float value) {
			params.put(shaderUserParam, value);
		}
		
		public void setParams(Map<ShaderUserParam, Float> params) {
			// Clears before copying, so keys absent from the argument are dropped, and a null
			// argument leaves the map empty.
			this.params.clear();
			
			if(params != null) {
				for(Entry<ShaderUserParam, Float> e:params.entrySet()) {
					putParam(e.getKey(), e.getValue());
				}
			}
		}

		public void setStartTime(float startTime) {
			this.startTime = startTime;
		}
    }

    /**
     * List position is treated as time order: insertItem inserts at computed indexes to keep it,
     * and getNextItem and getPreviousItem rely on it.
     */
    protected List<FilterTimelineItem> items;
    protected float timelineLength;
    protected float startTime;
    protected float endTime;

    public FilterTimeline(float timelineLength) {
    	this.items = new ArrayList<FilterTimelineItem>();
    	this.timelineLength = timelineLength;
    	setStartTime(0);
    	setEndTime(timelineLength);
    }
    
    public void insertItem(FilterTimelineItem filterItem, Float timeArg) {
        // Clamps the span to the range 0 to timelineLength before any placement.
        filterItem.setStartTime(Math.max(0, filterItem.getStartTime()));
        filterItem.setEndTime(Math.min(filterItem.getEndTime(), getTimelineLength()));

        float time;
        // With no time given, the midpoint of the item's span is used; otherwise the given time is
        // clamped into that span.
        if(timeArg == null) {
            time = (filterItem.getStartTime() + filterItem.getEndTime()) / 2;
        } else {
            time = util.MathUtil.clamp(timeArg, filterItem.getStartTime(), filterItem.getEndTime());
        }

        // Check if the time falls inside an existing item, then split it
        FilterTimelineItem targetItem = findItemAt(time);
        if(targetItem != null) {
            // The hit item is halved and the new item takes the half holding the time: target 0 to
            // 10 and time 3 give split 5, new item 0 to 5, target 5 to 10.
            float splitTime = (targetItem.getStartTime() + targetItem.getEndTime()) / 2;

            if(time < splitTime) {
                filterItem.setStartTime(targetItem.getStartTime());
                filterItem.setEndTime(splitTime);
                targetItem.setStartTime(splitTime);
                // Inserted just before the target so list order still matches time order.
                items.add(items.indexOf(targetItem), filterItem);
            } else {
                filterItem.setStartTime(splitTime);
                filterItem.setEndTime(targetItem.getEndTime());
                targetItem.setEndTime(splitTime);
                items.add(items.indexOf(targetItem) + 1, filterItem);
            }



        } else {
            FilterTimelineItem previous = null;
            FilterTimelineItem next = null;

            // Find neighbours (previous and next)
            for(FilterTimelineItem item:items) {
                // previous ends as the last item in list order starting before time, next as the
                // first starting after it.
                if(item.getStartTime() < time)
                    previous = item;
                if(item.getStartTime() > time && next == null)
                    next = item;
            }

            // Trims the new item so it doesn't overlap either neighbour.
            if(previous != null && previous.getEndTime() > filterItem.getStartTime()) {
                filterItem.setStartTime(previous.getEndTime());
            }

            if(next != null && next.getStartTime() < filterItem.getEndTime()) {
                filterItem.setEndTime(next.getStartTime());
            }

            // With no previous item the new one goes at the front.
            int insertIndex = 0;
            if(previous != null) {
                insertIndex = items.indexOf(previous) + 1;
            }

            items.add(insertIndex, filterItem);


        }
    }

    public void clearItems() {
        items.clear();
    }

    public boolean splitItem(FilterTimeline.FilterTimelineItem item) {
        if(items.indexOf(item) < 0)
            return false;
        // The small offset puts the copy's start past the original's end, since findItemAt's
        // inclusive bounds would otherwise match the original there.
        float timeStart = item.getEndTime() + 0.0001f;
        FilterTimeline.FilterTimelineItem copy =
                new FilterTimeline.FilterTimelineItem(item.filter, timeStart,
                        timeStart + (item.getEndTime() - item.getStartTime()));
        // The copy gets the original's parameter values, not the filter's initial ones.
        copy.setParams(item.getParams());
        // Passing timeStart makes insertItem place the copy from that point rather than from its
        // midpoint.
        insertItem(copy, timeStart);
        return true;
    }

    public FilterTimelineItem replaceItemFilter(FilterTimelineItem oldItem,Filter newFilter) {
        int index = items.indexOf(oldItem);
        if(index < 0)
            return null;

        // The replacement keeps the slot and span but starts from newFilter's initial parameter
        // values.
        FilterTimelineItem newItem = new FilterTimelineItem(newFilter, oldItem.getStartTime(), oldItem.getEndTime());
        items.set(index, newItem);

        return newItem;
    }

	public List<FilterTimelineItem> getItems() {
		return items;
	}
	
	public FilterTimelineItem findItemAt(float time) {
		for(FilterTimelineItem item:items) {
			// Both bounds are inclusive, so at a boundary shared by two items the one earlier in
			// the list is returned.
			if(time >= item.startTime && time <= item.endTime) {
				return item;
			}
		}
		
		return null;
	}

    public float getEndTime() {
		return endTime;
	}
	
	public float getEndProgress() {
		// Expresses the end time as a fraction of timelineLength; a length of 0 makes this float
		// division give NaN or infinity.
		return getEndTime() / timelineLength;
	}
	
	public FilterTimelineItem getFirstItem(boolean onlyRealEdit) {
		FilterTimelineItem result = null;
		
		for(FilterTimelineItem item:items) {
			// Compared by reference, so only the Filter.NO_FILTER instance is skipped.
			if((onlyRealEdit == true) && (item.filter == Filter.NO_FILTER)) {
				continue;
			}
			
			// Scans every item rather than taking the list head; on equal start times the earlier
			// list entry stays.
			if(result == null || item.startTime < result.startTime) {
				result = item;
			}
		}
		
		return result;
	}

    public List<FilterTimelineItem> getItemsBetween(float start,float end) {
        List<FilterTimelineItem> result = new ArrayList<FilterTimelineItem>();

        for(FilterTimelineItem item:items) {
            // An item is kept when it overlaps the range, touching ends included: an item ending
            // exactly at start is returned.
            if(item.endTime < start)
                continue;
            if(item.startTime > end)
                continue;
            result.add(item);
        }

        return result;
    }

	public FilterTimelineItem getLastItem(boolean onlyRealEdit) {
		FilterTimelineItem result = null;
		
		for(FilterTimelineItem item:items) {
			if((onlyRealEdit == true) && (item.filter == Filter.NO_FILTER)) {
				continue;
			}
			
			if(result == null || item.endTime > result.endTime) {
				result = item;
			}
		}
		
		return result;
	}

    public FilterTimelineItem getNextItem(FilterTimelineItem filterItem) {
        int index = items.indexOf(filterItem);

        // Returns null for an item not in the list or for the last one.
        if(index < 0 || index >= items.size() - 1)
            return null;

        return items.get(index + 1);
    }

    public FilterTimelineItem getPreviousItem(FilterTimelineItem filterItem) {
        int index = items.indexOf(filterItem);

        if(index <= 0)
            return null;

        return items.get(index - 1);
    }

    public float getStartTime() {
		return startTime;
	}
	
	public float getStartProgress() {
		return getStartTime() / timelineLength;
	}

    public float getTimelineLength() {
		return timelineLength;
	}

    public boolean removeItem(FilterTimelineItem item) {
        return items.remove(item);
    }

	public void setEndTime(float endTime) {
		this.endTime = endTime;
	}
	
	public void setEndProgress(float progress) {
		// Converts a fraction of the timeline to a time, so 0.5 on a length of 20 sets the end to
		// 10.
		setEndTime(progress * timelineLength);
	}
	
	public void setStartTime(float startTime) {
		this.startTime = startTime;
	}
	
	public void setStartProgress(float progress) {
		setStartTime(progress * timelineLength);
	}

}
