/*
 * Shows a list of Bluetooth lamp devices held by the host LampActivity and lets the user connect
 * or disconnect by touching a row. setupViews, run from onActivityCreated, takes the host
 * activity, registers a scan listener and binds an adapter that reads the activity's device list
 * on every call. Scan callbacks never touch views directly; they post a delayed main-looper
 * message, and the handler then redraws the list and the current-device label.
 */
package com.jaltato.oupaicar.fragments

import android.bluetooth.BluetoothDevice
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.jaltato.oupaicar.R
import com.jaltato.oupaicar.activitys.LampActivity
import com.jaltato.oupaicar.ble.BTUPDateLissenner
import com.jaltato.oupaicar.ble.ScanDevice
import com.jaltato.oupaicar.log.LogUtils

class LampConnectFragment : Fragment() {
    companion object {
        fun newInstance() = LampConnectFragment()
    }

    var lampActivity: LampActivity? = null

    var adapter: BTListAdapter? = null

    /**
     * Each callback drops any refresh still pending and schedules a new one 200 ms later, so
     * results arriving less than 200 ms apart produce one redraw, shown after the last of them.
     */
    private val scanListener: BTUPDateLissenner = object : BTUPDateLissenner() {
        override fun scanndevices(devices: List<ScanDevice?>?) {
            handler.removeMessages(refreshWhat)
            handler.sendMessageDelayed(handler.obtainMessage(refreshWhat, 101, -1), 200)
        }
    }

    /**
     * Message code shared by scanListener and handler; the handler ignores messages with any other
     * code.
     */
    private val refreshWhat = 0x10

    /**
     * Bound to the main looper so list and label updates run on the UI thread whatever thread
     * delivers scan results; the label lookup goes through view?, so it is skipped once the
     * fragment's view is gone.
     */
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun dispatchMessage(msg: Message) {
            super.dispatchMessage(msg)
            if (msg.what == refreshWhat) {
                adapter?.notifyDataSetChanged()
                view?.findViewById<TextView>(R.id.ble_name)?.setText("当前设备:  " + lampActivity?.getCurrentDeviceName())
            }
        }
    }

    /**
     * Must run after onCreateView, because requireView throws while there is no view; an existing
     * adapter is kept and rebound rather than rebuilt.
     */
    fun setupViews() {
        lampActivity = activity as LampActivity?
        lampActivity?.registerListener(true, scanListener)
        requireView().findViewById<TextView>(R.id.ble_name)?.setText("当前设备:  " + lampActivity?.getCurrentDeviceName())
        if (adapter == null) {
            adapter = BTListAdapter()
        }
        requireView().findViewById<ListView>(R.id.list_devices).setAdapter(adapter)

        requireView().findViewById<ListView>(R.id.list_devices).setOnItemClickListener(object : AdapterView.OnItemClickListener{
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // getOrNull turns a tap on a position past the current list end into a no-op. A
                // connect starts only when a connected address exists and differs from the tapped
                // one ignoring case; with a null connected address the comparison yields null, not
                // false, so nothing happens.
                val dev = lampActivity?.getDeviceList()?.getOrNull(position)?.device
                if(dev != null && lampActivity?.getConnectedAddress()?.equals(dev.address, true) == false){
                    lampActivity?.connect(dev.address)
                    Toast.makeText(lampActivity, "连接中...", Toast.LENGTH_SHORT).show()

                }
            }

        })
        requireView().findViewById<ListView>(R.id.list_devices).setOnItemLongClickListener(object : AdapterView.OnItemLongClickListener {
            override fun onItemLongClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long): Boolean {
                // A long press disconnects only the device whose address exactly matches the
                // connected one. The stored address is cleared before disconnect is called.
                if (lampActivity?.getDeviceList()?.size!! > position) {
                    val dev = lampActivity?.getDeviceList()?.get(position)?.device
                    if(dev != null && lampActivity?.isConnected()!!){
                        if(lampActivity?.getConnectedAddress() == dev.address) {
                            lampActivity?.setConnectedAddress("")
                            lampActivity?.disconnect()
                        }
                    }
                }
                // Returning true consumes the long press, so no item click follows it.
                return true
            }

        })
    }



    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupViews()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.lamp_fragment_connect, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
    /**
     * Keeps no data of its own: every method reads the activity's device list, so
     * notifyDataSetChanged after that list changes is all that is needed to refresh the rows.
     */
    inner class BTListAdapter : BaseAdapter() {
        override fun getItem(position: Int): BluetoothDevice? {
            return lampActivity?.getDeviceList()?.get(position)?.device
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return lampActivity?.getDeviceList()?.size!!
        }

        /**
         * Row views are reused through the ViewHolder stored in the view's tag. The address is
         * filled in but hidden. A row is marked connected in green only while the activity reports
         * a connection and its address matches the connected one ignoring case; otherwise it is
         * marked not connected in red.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
            var convertView: View? = convertView

            LogUtils.log(
                "Ble_Lamp",
                "---sendBleCmd---size = " + lampActivity?.getDeviceList()?.size!! + ", " + lampActivity?.getDeviceList()?.get(position)?.device?.address
            )
            val holder: ViewHolder

            if (convertView == null) {
                holder = ViewHolder()
                convertView = LayoutInflater.from(lampActivity)
                    .inflate(R.layout.list_bt_item, parent, false)
                holder.nameView = convertView.findViewById(R.id.name)
                holder.addressView = convertView.findViewById(R.id.adress)
                holder.stateView = convertView.findViewById(R.id.state)

                // 将Holder存储到convertView中
                convertView.tag = holder
            } else {
                // 重用ConvertView，从中取出之前存在的Holder
                holder = convertView.tag as ViewHolder
            }

            holder.nameView?.setText(lampActivity?.getDeviceList()?.get(position)?.device?.name)
            holder.addressView?.setText(lampActivity?.getDeviceList()?.get(position)?.device?.address)
            holder.addressView!!.visibility = View.GONE

            if (lampActivity?.isConnected() == true && lampActivity?.getConnectedAddress().equals(lampActivity?.getDeviceList()?.get(position)?.device?.address, true)) {
                holder.stateView!!.text = "已连接"
                holder.stateView!!.setTextColor(Color.GREEN)
            } else {
                holder.stateView!!.text = "未连接"
                holder.stateView!!.setTextColor(Color.RED)
            }
            return convertView
        }

        /**
         * Caches the three row TextViews so a reused row needs no further findViewById lookups.
         */
        private inner class ViewHolder {
            var nameView: TextView? = null
            var addressView: TextView? = null
            var stateView: TextView? = null
        }
    }
    private val buffer = ByteArray(4)


}
