/*
 * Shows the timetable's appearance settings and writes each change straight into Config under
 * string keys. onCreate points each row button at onClick, which toggles the matching switch, so a
 * tap on the row and a tap on the switch both end in the same switch listener. initial loads each
 * stored value into its control before it attaches the listener that saves it. A background image
 * goes through two activity results: the gallery pick (BG) goes to clipPhoto, and the crop result
 * (CUT_BG) is written as bg.jpg in the external files dir, the same file removeBgBtn deletes;
 * other screens learn of changes through App flags and a widget refresh on pause.
 */
package com.quamevan.timetable.ui.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatRadioButton
import android.view.View
import android.widget.SeekBar
import android.widget.Toast
import com.quamevan.timetable.R
import com.quamevan.timetable.utility.App
import com.quamevan.timetable.utility.Config
import com.quamevan.timetable.utility.ContextHelper
import com.quamevan.timetable.utility.StatusBarUtil
import com.quamevan.timetable.utility.Utils
import com.umeng.analytics.MobclickAgent
import kotlinx.android.synthetic.main.activity_custom.*
import java.io.File

class CustomActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Toggling a switch here fires its change listener from initial, so the new value is saved
     * exactly as if the switch itself had been tapped.
     */
    override fun onClick(v: View?) {
        if (v == setBgBtn) {
            val intent = Intent(Intent.ACTION_PICK)
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
            startActivityForResult(intent, BG)
        } else if (v == removeBgBtn) {
            // This path must match the crop output in clipPhoto, or removal would miss the chosen
            // image.
            val f = File(getExternalFilesDir(null).toString() + "/bg.jpg")
            if (f.exists())
                f.delete()
            Toast.makeText(this, "清除背景图片成功", Toast.LENGTH_SHORT).show()
            // The flag is set even when no file existed, so the background is refreshed either
            // way.
            App.changeBg = true
        } else if (v == headerWhiteBtn) {
            headerWhiteSwitch.toggle()
        } else if (v == gridBtn) {
            gridSwitch.toggle()
        } else if (v == widgetAlphaBtn) {
            widgetAlphaSwitch.toggle()
        } else if (v == gridAdaptiveBtn) {
            gridAdaptiveSwitch.toggle()
        } else if (v == widgetLaunchBtn) {
            widgetLaunchSwitch.toggle()
        } else if (v==widgetHeaderBtn){
            widgetHeaderSwitch.toggle()
        } else if (v==widgetBottomBtn){
            widgetBottomSwitch.toggle()
        }
    }

    companion object {
        /**
         * BG and CUT_BG are the request codes that onActivityResult uses to tell the gallery pick
         * from the crop result.
         */
        private const val BG = 100
        private const val CUT_BG = 101
        /**
         * This offset sits between grid height and the height slider: the stored height is the
         * progress plus 35.
         */
        private const val minHeight = 35
    }

    /**
     * Field initialisers run before the activity's context is attached, so an app-wide context is
     * used to build Config.
     */
    private val config = Config(ContextHelper.getContext())
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom)
        StatusBarUtil.setTintColor(this, ContextHelper.getColor(R.color.colorPrimary))
        toolbar.title = ""
        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.drawable.icon_back)
        toolbar.setNavigationOnClickListener {
            finish()
        }
        setBgBtn.setOnClickListener(this)
        headerWhiteBtn.setOnClickListener(this)
        gridBtn.setOnClickListener(this)
        removeBgBtn.setOnClickListener(this)
        widgetAlphaBtn.setOnClickListener(this)
        gridAdaptiveBtn.setOnClickListener(this)
        widgetLaunchBtn.setOnClickListener(this)
        widgetBottomBtn.setOnClickListener(this)
        widgetHeaderBtn.setOnClickListener(this)

        // The listeners that toggle switches must be in place along with the views before initial
        // attaches the switch listeners; both happen inside onCreate, before any click can arrive.
        initial()
    }

    private fun initial() {
        // Each control is set from its stored value before its listener is attached, so loading
        // never writes back to Config.
        headerWhiteSwitch.isChecked = config["headerWhite", false]
        headerWhiteSwitch.setOnCheckedChangeListener { s, isChecked ->
            config.set("headerWhite", isChecked)
        }
        widgetHeaderSwitch.isChecked = config["enableWidgetTop", true]
        widgetHeaderSwitch.setOnCheckedChangeListener { s, isChecked ->
            config.set("enableWidgetTop", isChecked)
        }
        widgetBottomSwitch.isChecked = config["enableWidgetBottom", true]
        widgetBottomSwitch.setOnCheckedChangeListener { s, isChecked ->
            config.set("enableWidgetBottom", isChecked)
        }
        // A radio group is selected by building an id name from a prefix and the stored value, and
        // the listener stores the chosen button's tag parsed as an Int. The tags must therefore be
        // numeric strings that match the id suffixes.
        widgetStyleGroup.check(ContextHelper.getId("widgetStyleBtn" + config["widgetStyle", 0]))
        widgetStyleGroup.setOnCheckedChangeListener { _, checkedId ->
            val radioButton = findViewById<View>(checkedId)
            config["widgetStyle"] = (radioButton.tag as String).toInt()
        }
        widgetLaunchSwitch.isChecked = config["enableWidgetLaunch", true]
        widgetLaunchSwitch.setOnCheckedChangeListener { _, isChecked ->
            config.set("enableWidgetLaunch", isChecked)
        }
        gridSwitch.isChecked = config["enablePane", true]
        gridSwitch.setOnCheckedChangeListener { _, isChecked ->
            config["enablePane"] = isChecked
        }

        // The default size 14 resolves the id named "textSizeBtn14".
        textSizeGroup.check(resources.getIdentifier("textSizeBtn" + config["ctvSize", 14], "id", packageName))
        textSizeGroup.setOnCheckedChangeListener { _, checkedId ->
            val radioButton = findViewById<View>(checkedId) as AppCompatRadioButton

            config["ctvSize"] = (radioButton.tag as String).toInt()

        }
        gridAlphaBar.progress = config["ctvAlpha", 150]
        // Integer division turns the 0–255 progress into a percentage, for example the default 150
        // gives 15000 / 255 = 58%.
        gridAlphaTv.text = (gridAlphaBar.progress * 100 / 255).toString() + "%"
        gridAlphaBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                gridAlphaTv.text = (progress * 100 / 255).toString() + "%"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // The value is saved only when the drag ends, while the label follows every step.
                config["ctvAlpha"] = seekBar.progress
            }

        })
        //gridAlpha

        val maxHeight = Utils.px2dp(((Utils.getContextHeight() - App.toolbarHeight - 10 - Utils.dp2px(40f)) / 4).toFloat())
        // maxHeight takes the context height, subtracts the toolbar, 10 and dp2px(40), splits the
        // rest in four and passes it through px2dp. The bar therefore covers heights from 35 up to
        // maxHeight.
        gridSizeBar.max = maxHeight - minHeight
        // With the default height 45 the progress is 10.
        gridSizeBar.progress = config["ctvHeight", 45] - minHeight
        gridSizeTv.text = config["ctvHeight", 45].toString()
        gridSizeBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                gridSizeTv.text = (progress + minHeight).toString()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // The height is read back from the label, which onProgressChanged keeps equal to
                // progress + 35.
                config["ctvHeight"] = gridSizeTv.text.toString().toInt()
            }
        })
        //gridAdaptive
        val adaptive = config["ctvAdaptive", true]
        // In adaptive mode the manual height slider is hidden.
        if (adaptive) {
            gridAdaptiveSwitch.isChecked = true
            gridSizeView.visibility = View.GONE
        } else {
            gridAdaptiveSwitch.isChecked = false
            gridSizeView.visibility = View.VISIBLE
        }

        gridAdaptiveSwitch.setOnCheckedChangeListener { s, isChecked ->
            if (isChecked) {
                gridSizeView.visibility = View.GONE
                config.set("ctvAdaptive", true)
                // The adaptive height is shown on the hidden slider and label, so turning adaptive
                // off later starts from that value.
                val height = Utils.setCourseHeightAdaptive()
                gridSizeBar.progress = height - minHeight
                gridSizeTv.text = height.toString()
            } else {
                gridSizeView.visibility = View.VISIBLE
                config.set("ctvAdaptive", false)
            }
        }


        // The default 200 shows as 20000 / 255 = 78%.
        bgAlphaBar.progress = config["bgAlpha", 200]
        bgAlphaTv.text = (bgAlphaBar.progress * 100 / 255).toString() + "%"
        bgAlphaBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                bgAlphaTv.text = (progress * 100 / 255).toString() + "%"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                config["bgAlpha"] = seekBar.progress
                // Unlike grid alpha, a background alpha change also sets App.changeBg, so the
                // background is redrawn.
                App.changeBg = true
            }

        })
        //bgAlpha

        widgetSizeGroup.check(resources.getIdentifier("widgetSizeBtn" + config["widgetSize", 12], "id", packageName))
        // The size group is checked by the same id-name scheme, with 12 as the default.
        widgetSizeGroup.setOnCheckedChangeListener { _, checkedId ->
            val radioButton = findViewById<View>(checkedId) as AppCompatRadioButton

            config["widgetSize"] = (radioButton.tag as String).toInt()

        }
        //widgetSize
        val alpha = config["widgetAlpha", 2]
        // A stored widgetAlpha of 0 means transparency is off, and any other value keeps the alpha
        // options visible.
        if (alpha != 0) {
            widgetAlphaSwitch.isChecked = true
            widgetAlphaView.visibility = View.VISIBLE
        } else {
            widgetAlphaSwitch.isChecked = false
            widgetAlphaView.visibility = View.GONE
        }
        // Turning the switch on stores 2 as the level, and turning it off stores 0.
        widgetAlphaSwitch.setOnCheckedChangeListener { s, isChecked ->
            if (isChecked) {
                config.set("widgetAlpha", 2)
                widgetAlphaView.visibility = View.VISIBLE
            } else {
                config.set("widgetAlpha", 0)
                widgetAlphaView.visibility = View.GONE
            }
        }
        // The group reads the same widgetAlpha key that the switch writes.
        widgetAlphaGroup.check(resources.getIdentifier("widgetAlphaBtn" + config["widgetAlpha", 2], "id", packageName))
        widgetAlphaGroup.setOnCheckedChangeListener { _, checkedId ->
            val radioButton = findViewById<View>(checkedId) as AppCompatRadioButton

            config["widgetAlpha"] = (radioButton.tag as String).toInt()

        }
        //widgetAlpha
    }

    /**
     * Only a non-null data intent moves the flow on: a pick result goes on to cropping, and a crop
     * result sets App.changeBg.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            BG -> {
                if (data != null) {
                    clipPhoto(data.data)
                }
            }
            CUT_BG -> {
                if (data != null) {
                    Toast.makeText(this, "设置背景图片", Toast.LENGTH_SHORT).show()
                    App.changeBg = true
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
        // On every pause the widget is refreshed and App.changeCourse is set, whatever changed, so
        // other screens rebuild with the new settings.
        Utils.updateWidget()
        App.changeCourse = true
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    /**
     * The crop is sized to the screen area below the status bar and toolbar. For example, a
     * 1080×1920 screen with a 168 toolbar and a 72 status bar gives 1080×1680.
     */
    private fun clipPhoto(uri: Uri?) {
        val intent = Intent("com.android.camera.action.CROP")
        intent.setDataAndType(uri, "image/*")
        intent.putExtra("crop", "true")
        // Crop to the screen area below the status bar and toolbar
        val toolBarHeight = toolbar.height
        val statusHeight = Utils.getStatusBarHeight()
        val screenWidth: Int = Utils.getScreenWidth()
        val screenHeight = Utils.getScreenHeight()
        intent.putExtra("aspectX", screenWidth)
        intent.putExtra("aspectY", (screenHeight - toolBarHeight - statusHeight))
        intent.putExtra("outputX", screenWidth)
        intent.putExtra("outputY", (screenHeight - toolBarHeight - statusHeight))
        val path = "bg.jpg"
        // The cropped image is written straight to bg.jpg in the app's external files dir, and
        // CUT_BG marks the result.
        intent.putExtra("output", Uri.fromFile(File(getExternalFilesDir(null), path)))
        startActivityForResult(intent, CUT_BG)
    }
}
