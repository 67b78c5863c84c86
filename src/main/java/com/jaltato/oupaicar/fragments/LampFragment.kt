/*
 * Lets the user choose a lamp colour and an animation, and forwards each choice to the hosting
 * LampActivity through sendCommand: code 209 with three colour bytes, or code 210 with one
 * animation id. A colour can come from the picker wheel, one of six preset swatches, or typed RGB
 * values applied by the set button. The red/green/blue fields, the shared byte buffer, colorId and
 * selectedAnim are the state these paths share. Colour changes post a delayed handler message that
 * later resets the other swatches and rewrites the text fields. initViews must run after the
 * layout is inflated in onCreateView.
 */
package com.jaltato.oupaicar.fragments

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.jaltato.oupaicar.R
import com.jaltato.oupaicar.activitys.LampActivity
import com.jaltato.oupaicar.views.ColorPickView
import com.jaltato.oupaicar.views.CustomColorTextView

class LampFragment() : Fragment() {

    companion object {
        fun newInstance(): LampFragment {
            return LampFragment()
        }
    }

    /**
     * One animation-list entry: id is the byte sent with code 210, and name is the text shown in
     * the list.
     */
    inner class AnimItem(var id: Int?, var name: String?)
    private var colorPickView:ColorPickView?=null
    var lampActivity:LampActivity?=null
    private var listAnim:ListView?=null
    private var redEdit:EditText?=null
    private var greenEdit:EditText?=null
    private var blueEdit:EditText?=null
    private var setButton:TextView?=null
    private var rootView:View?=null
    private lateinit var colorLayout: LinearLayout
    private var adapter:AnimAdapter?=null
    private val colorViews=ArrayList<CustomColorTextView>()
    private val animItems=ArrayList<AnimItem>()
    /**
     * One buffer is reused by every send, and each send overwrites only the leading bytes it uses.
     * The animation send fills byte 0 alone, so bytes 1 to 3 keep whatever an earlier colour send
     * left.
     */
    private val bytes=ByteArray(4)
    
    private fun initViews(){
        redEdit=rootView?.findViewById(R.id.edi_color_red)
        greenEdit=rootView?.findViewById(R.id.edi_color_green)
        blueEdit=rootView?.findViewById(R.id.edi_color_blue)
        setButton=rootView?.findViewById(R.id.grb_color_set)
        setButton?.setOnClickListener{
            try {
                // A field that is empty or not numeric throws NumberFormatException, which lands
                // in the catch.
                red=redEdit?.text.toString().toInt()
                green=greenEdit?.text.toString().toInt()
                blue=blueEdit?.text.toString().toInt()
            }catch (e:Exception){
                // invalid input falls back to white
                red=255
                green=255
                blue=255
                updateEdits()
            }
            // Parsing accepts any Int, so the range is checked here. For example, typing 300 shows
            // a toast and sends nothing.
            if(red!! in 0..255&&green!! in 0..255&&blue!! in 0..255){
                // toByte keeps the low 8 bits, so 200 becomes the signed byte -56, which has the
                // same bit pattern 0xC8.
                bytes[0]=red!!.toByte()
                bytes[1]=green!!.toByte()
                bytes[2]=blue!!.toByte()
                lampActivity?.sendCommand(209,bytes,3)
            }else{
                Toast.makeText(lampActivity,"颜色范围必须是0-255",Toast.LENGTH_SHORT).show()
            }
        }
        // The cast throws if the host activity is not a LampActivity; if there is no activity,
        // lampActivity is null and the sends are skipped.
        lampActivity = activity as LampActivity?
        colorLayout=rootView?.findViewById(R.id.lin_color)!!
        colorPickView=rootView?.findViewById(R.id.color_picker_view)
        colorPickView?.setOnColorChangedListener(colorChangedListener)
        // All six swatches share this one params object: 100x100 pixels, 40 pixels start margin,
        // and equal weight.
        val swatchParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        swatchParams.weight=1F
        swatchParams.height=100
        swatchParams.width=100
        swatchParams.marginStart=40
        colorViews.clear()
        // Swatches get colorID 1 to 6; the handler's loop over indices 0..5 relies on exactly six
        // entries.
        for (i in 1..6){
            val customColorTextView= activity?.let { CustomColorTextView(it) }
            customColorTextView?.colorID=i
            customColorTextView?.myOnClickListener=colorClickListener
            // Throws if the fragment has no activity at this point.
            colorViews.add(customColorTextView!!)
            colorLayout.addView(customColorTextView, swatchParams)
        }
        listAnim=rootView?.findViewById(R.id.list_anim)
        // Clearing before refilling keeps a repeated onCreateView from duplicating entries.
        animItems.clear()
        animItems.add(AnimItem(1,"七彩流水"))
        animItems.add(AnimItem(2,"红白流动"))
        animItems.add(AnimItem(3,"正向蓝底红点跑动"))
        animItems.add(AnimItem(4,"反向蓝底红点跑动"))
        if(adapter==null){
            adapter = AnimAdapter()
        }

        listAnim?.adapter=adapter
        listAnim?.setOnItemClickListener { adapterView, view, i, l ->
            selectedAnim=animItems?.get(l!!.toInt())?.id!!
            bytes[0]= selectedAnim!!.toByte()
            lampActivity?.sendCommand(210,bytes,1)
            adapter?.notifyDataSetChanged()
        }
    }

    private var selectedAnim=-1

    var red:Int?=0
    var green:Int?=0
    var blue:Int?=0

    /**
     * Wheel changes only update the fields and schedule a refresh; nothing is sent until the set
     * button is pressed.
     */
    private val colorChangedListener=object : ColorPickView.OnColorChangedListener{
        override fun onColorChange(color: Int) {
            red=Color.red(color)
            green=Color.green(color)
            blue=Color.blue(color)
            // Removing pending messages first coalesces rapid changes, so only one refresh runs,
            // 200 ms after the last change.
            handler.removeMessages(msgUpdate)
            handler.sendMessageDelayed(handler.obtainMessage(msgUpdate),200)

        }

    }

    private fun updateEdits(){
        blueEdit?.setText(blue.toString())
        redEdit?.setText(red.toString())
        greenEdit?.setText(green.toString())
    }

    /**
     * Holds the colorID of the last clicked swatch; the initial -1 matches none, so the handler
     * resets all six.
     */
    private var colorId=-1

    private val colorClickListener=object : CustomColorTextView.CustomColorTextViewListenner{
        override fun changeColoer(color: Int,red:Int,green:Int,blue:Int) {
            // Recording the id lets the handler skip resetting this swatch, while the others go
            // back to their default state.
            colorId=color
            bytes[0]=red.toByte()
            bytes[1]=green.toByte()
            bytes[2]=blue.toByte()
            lampActivity?.sendCommand(209,bytes,3)
            this@LampFragment.red=red
            this@LampFragment.green=green
            this@LampFragment.blue=blue
            handler.removeMessages(msgUpdate)
            handler.sendMessageDelayed(handler.obtainMessage(msgUpdate),200)
        }

    }

    inner class AnimAdapter:BaseAdapter(){
        override fun getItem(position: Int): LampFragment.AnimItem? {
            return animItems?.get(position)
        }

        override fun getCount(): Int {
            return animItems!!.size
        }

        override fun getView(position: Int, view: View?, group: ViewGroup?): View? {
            var holder:ViewHolder
            var view=view
            if(view==null){
                holder= ViewHolder()
                // Inflating with attachToRoot false leaves it to the ListView to add the row.
                view=LayoutInflater.from(lampActivity).inflate(R.layout.list_bt_item,group,false)
                holder.name=view?.findViewById(R.id.name)
                holder.address=view?.findViewById(R.id.adress)
                holder.state=view?.findViewById(R.id.state)
                view?.tag=holder
            }else{
                holder=view.tag as ViewHolder
            }
            holder.name?.text=animItems?.get(position)?.name
            // highlight the selected animation (ids start at 1)
            if(selectedAnim==position+1){
                holder.name?.setTextColor(Color.parseColor("#FA7254"))
            }else{
                holder.name?.setTextColor(Color.parseColor("#000000"))
            }
            // Recycled rows come from the shared list_bt_item layout, so its two extra fields are
            // hidden on every bind.
            holder.address!!.visibility=View.GONE
            holder.state!!.visibility=View.GONE
            return view
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        private inner class ViewHolder {
            var name: TextView? = null
            var address: TextView? = null
            var state: TextView? = null
        }
    }

    private val msgUpdate=0x10

    // resets the unselected color views and refreshes the RGB inputs
    private val handler=object : Handler(Looper.getMainLooper()){
        override fun dispatchMessage(msg: Message) {
            super.dispatchMessage(msg)
            if(msg.what==msgUpdate){
                for (i in 0..5){
                    val tv=colorViews[i]
                    if(tv.colorID!=colorId){
                        tv.setdefState()
                    }
                }
                updateEdits()
            }
        }
    }
    
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // initViews uses rootView, so it must run after this assignment.
        rootView = inflater.inflate(R.layout.lamp_fragment, container, false)
        initViews()
        return rootView!!
    }



    override fun onDestroyView() {
        super.onDestroyView()
    }

}
