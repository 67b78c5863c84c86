/*
 * Declares callback interfaces, one per kind of request. Each has a fail(String msg) for the error
 * path and a success method carrying what the request returns: nothing, a list of beans, one
 * FenceDetail, arrays or HashMap values. HttpSearchTripTrackListener and HttpSearchFenceListener
 * add a third outcome, emptyData(), so a caller of those handles success, empty and failure
 * separately.
 */
package com.jaltato.oupaicar.http.interfaces;

import com.jaltato.oupaicar.bean.DeviceBinding;
import com.jaltato.oupaicar.bean.FenceDetail;
import com.jaltato.oupaicar.bean.TripTrack;
import com.jaltato.oupaicar.bean.VehiclePosition;
import com.jaltato.oupaicar.bean.VehicleStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * HttpManager 各请求的结果回调。
 */
public interface HttpResultListener {

	interface HttpRegisterListener {
		void success();

		void fail(String msg);
	}

	interface HttpLoginListener {
		void success();

		void fail(String msg);
	}

	interface HttpModifyPasswordListener {
		void success();

		void fail(String msg);
	}

	interface HttpBindingDeviceListener {
		void success();

		void fail(String msg);
	}

	interface HttpUnBindingDeviceListener {
		void success();

		void fail(String msg);
	}

	interface HttpSearchDeviceListener {
		void success(List<DeviceBinding> binds);

		void fail(String msg);
	}

	interface HttpRemoteControlListener {
		void success();

		void fail(String msg);
	}

	interface HttpQueryCarLastPosition {
		void success(List<VehiclePosition> positions);

		void fail(String msg);
	}

	interface HttpQueryVehicleTrackListener {
		void success(List<VehiclePosition> positions, int total);

		void fail(String msg);
	}

	interface HttpSearchTripTrackListener {
		void success(List<TripTrack> trips);

		void emptyData();

		void fail(String msg);
	}

	interface HttpGetDeviceStatus {
		void success(List<VehicleStatus> statuses);

		void fail(String msg);
	}

	interface HttpAddFenceListener {
		void success();

		void fail(String msg);
	}

	interface HttpSearchFenceListener {
		/**
		 * Fence results arrive as three separate arrays rather than as a list of beans.
		 */
		void success(int[] fences, int[] ids, String[] createTimes);

		void emptyData();

		void fail(String msg);
	}

	interface HttpgetFenceDetailsListener {
		void success(FenceDetail detail);

		void fail(String msg);
	}

	interface HttpDeleteFenceListener {
		void success();

		void fail(String msg);
	}

	interface HttpSimInfoListener {
		/**
		 * Two success paths: success_Siminfo delivers one map and success a list of maps, so an
		 * implementation overrides both besides fail.
		 */
		void success_Siminfo(HashMap<String, Object> simInfo);

		void success(ArrayList<HashMap<String, Object>> packages);

		void fail(String msg);
	}
}
