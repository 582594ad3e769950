/*
 * Edits the request held in the shared RequestManager.requestModel. onViewCreated loads the
 * model's URL, method and content type into the views, and the send button writes validated values
 * back before opening ResponseActivity. Headers, parameters, files, text body and image body are
 * edited in separate activities that this screen only launches; onResume then relabels buttons
 * with counts from the model. manageButton enables or disables those buttons from the current
 * method and content type, and runs at setup and after each spinner selection.
 */
package org.dranotec.httprequestshooter

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner

import org.dranotec.httprequestshooter.util.MessageDialogManager
import org.dranotec.httprequestshooter.util.RequestManager

class MainFragment : Fragment() {

    /**
     * Spinner positions computed from the model in onViewCreated and used to preselect both
     * spinners.
     */
    private var httpMethodSpinnerSelectedPosition: Int = 0
    private var contentTypeSpinnerSelectedPosition: Int = 0

    /**
     * Only inflates the layout; all wiring waits for onViewCreated, where requireView() returns
     * this view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.activity_main, container, false)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // set title to toolbar.
        var toolbar = activity?.findViewById<Toolbar>(R.id.toolbar)
        toolbar?.title = getString(R.string.appName)

        // set spinnerAdapter to each spinner.
        val httpMethodSpinnerAdapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, resources.getStringArray(R.array.httpMethodSpinnerArray))
        val httpMethodSpinner = requireView().findViewById<Spinner>(R.id.httpMethodSpinner)
        httpMethodSpinner.adapter = httpMethodSpinnerAdapter

        val contentTypeSpinnerAdapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, resources.getStringArray(R.array.contentTypeSpinnerArray))
        val contentTypeSpinner = requireView().findViewById<Spinner>(R.id.contentTypeSpinner)
        contentTypeSpinner.adapter = contentTypeSpinnerAdapter

        // The adapter and this lookup read the same string array, so a position from indexOf
        // matches the spinner's position.
        val httpMethods = resources.getStringArray(R.array.httpMethodSpinnerArray)
        // indexOf gives -1 when the model's method is not one of the array entries, for example an
        // unset value, so the first entry is chosen instead.
        httpMethodSpinnerSelectedPosition = httpMethods.indexOf(RequestManager.requestModel.method)
        if (httpMethodSpinnerSelectedPosition < 0)
            httpMethodSpinnerSelectedPosition = 0

        val contentTypes = resources.getStringArray(R.array.contentTypeSpinnerArray)
        // Same fallback for the content type: an unknown stored value selects position 0.
        contentTypeSpinnerSelectedPosition = contentTypes.indexOf(RequestManager.requestModel.contentType)
        if (contentTypeSpinnerSelectedPosition < 0)
            contentTypeSpinnerSelectedPosition = 0

        // set url and position of spinners.
        requireView().findViewById<EditText>(R.id.urlEditText).setText(RequestManager.requestModel.url)
        requireView().findViewById<Spinner>(R.id.httpMethodSpinner).setSelection(httpMethodSpinnerSelectedPosition)
        requireView().findViewById<Spinner>(R.id.contentTypeSpinner).setSelection(contentTypeSpinnerSelectedPosition)

        // set event listener to spinners.
        requireView().findViewById<Spinner>(R.id.httpMethodSpinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
                contentTypeSpinnerSelectedPosition = position
                // Changing either spinner can switch which editors apply, so button states are
                // recomputed from both current selections.
                manageButton()
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {

            }
        }
        requireView().findViewById<Spinner>(R.id.contentTypeSpinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
                httpMethodSpinnerSelectedPosition = position
                manageButton()
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {

            }
        }

        // set event listener to send button.
        requireView().findViewById<Button>(R.id.sendButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val urlEditText = requireView().findViewById<EditText>(R.id.urlEditText)
                // The text is read as typed, without trimming, so surrounding spaces reach the
                // pattern check unchanged.
                var url = urlEditText.text.toString()
                val httpMethodSpinner = requireView().findViewById<Spinner>(R.id.httpMethodSpinner)
                val httpMethod = httpMethodSpinner.selectedItem.toString()
                val contentTypeSpinner = requireView().findViewById<Spinner>(R.id.contentTypeSpinner)
                val contentType = contentTypeSpinner.selectedItem.toString()

                // An empty field gets its own dialog before the pattern check; context!! throws if
                // the fragment is no longer attached.
                if (url == "") {
                    MessageDialogManager.showEmptyURLDialog(context!!)
                }
                else if (Patterns.WEB_URL.matcher(url).matches()) {
                    val responseIntent = Intent(activity, ResponseActivity::class.java)

                    if (!url.startsWith("http://") && !url.startsWith("https://"))
                        url = "http://" + url

                    // The model is updated only for a valid URL, so a rejected one leaves the
                    // previous values that onViewCreated reloads on the next visit.
                    RequestManager.requestModel.method = httpMethod
                    RequestManager.requestModel.url = url
                    RequestManager.requestModel.contentType = contentType
                    startActivity(responseIntent)
                }
                else {
                    MessageDialogManager.showBadURLDialog(context!!)
                }
            }
        })

        // set event listener to header button.
        requireView().findViewById<Button>(R.id.headerButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Nothing is put on the intent; onResume relabels the buttons from the model when
                // this fragment shows again.
                val headerIntent = Intent(activity, RequestHeaderActivity::class.java)
                startActivity(headerIntent)
            }
        })

        // set event listener to parameter button.
        requireView().findViewById<Button>(R.id.parameterButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val parameterIntent = Intent(activity, RequestParameterActivity::class.java)
                startActivity(parameterIntent)
            }
        })

        // set event listener to file button.
        requireView().findViewById<Button>(R.id.fileButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val fileIntent = Intent(activity, RequestFileActivity::class.java)
                startActivity(fileIntent)
            }
        })

        // set event listener to text body button.
        requireView().findViewById<Button>(R.id.textBodyButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val textBodyIntent = Intent(activity, RequestTextBodyActivity::class.java)
                startActivity(textBodyIntent)
            }
        })

        // set event listener to image body button.
        requireView().findViewById<Button>(R.id.imageBodyButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val imageBodyIntent = Intent(activity, RequestImageBodyActivity::class.java)
                startActivity(imageBodyIntent)
            }
        })

        // Runs once here so the enabled states match the preselected spinners before any selection
        // callback arrives.
        manageButton()
    }

    // refresh button labels when this fragment resumes.
    override fun onResume() {
        super.onResume()

        // if model object has some headers, show size of headers; else the plain label.
        if (!RequestManager.requestModel.headers.isEmpty()) {
            // With three headers the label reads as the headerButton string followed by (3). The
            // else branch restores the plain label so that a count does not linger after the
            // headers are cleared.
            val headerButton = requireView().findViewById<Button>(R.id.headerButton)
            headerButton.text = getString(R.string.headerButton) + " (" + RequestManager.requestModel.headers.size + ")"
        } else {
            requireView().findViewById<Button>(R.id.headerButton).setText(R.string.headerButton)
        }

        // if model object has some parameters, show size of parameters.
        if (!RequestManager.requestModel.parameters.isEmpty()) {
            val parameterButton = requireView().findViewById<Button>(R.id.parameterButton)
            // Parameters are counted by entries, the same way as headers.
            parameterButton.text = getString(R.string.parameterButton) + " (" + RequestManager.requestModel.parameters.size + ")"
        } else {
            requireView().findViewById<Button>(R.id.parameterButton).setText(R.string.parameterButton)
        }


        // if model object has textBasedBody, show size of textBasedBody.
        if (RequestManager.requestModel.textBasedBody.length > 0) {
            // Unlike headers and parameters, this counts characters: a 12-character body shows
            // (12). The file and image body buttons never get a count.
            val textBodyButton = requireView().findViewById<Button>(R.id.textBodyButton)
            textBodyButton.text = getString(R.string.textBodyButton) + " (" + RequestManager.requestModel.textBasedBody.length + ")"
        } else {
            requireView().findViewById<Button>(R.id.textBodyButton).setText(R.string.textBodyButton)
        }
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
    }

    /**
     * Matches the selected items as literal strings, so the entries in the spinner arrays must
     * spell them exactly. For example, POST with multipart/form-data enables parameters and files
     * and disables the text and image body buttons. A content type not listed below, such as
     * application/json, enables only the text body button. The header button is never touched, so
     * it stays usable for every method.
     */
    fun manageButton() {
        val httpMethodSpinner = requireView().findViewById<Spinner>(R.id.httpMethodSpinner)
        val httpMethod = httpMethodSpinner.selectedItem.toString()

        // cannot set body with GET and HEAD method at this app.
        if (httpMethod == "GET" || httpMethod == "HEAD") {
            // Only the parameter button stays usable for GET and HEAD, and the content type
            // spinner is locked at whatever it shows.
            requireView().findViewById<Button>(R.id.textBodyButton).isEnabled = false
            requireView().findViewById<Button>(R.id.parameterButton).isEnabled = true
            requireView().findViewById<Button>(R.id.imageBodyButton).isEnabled = false
            requireView().findViewById<Button>(R.id.fileButton).isEnabled = false
            requireView().findViewById<Spinner>(R.id.contentTypeSpinner).isEnabled = false
        }
        else {
            // Re-enabled here because an earlier GET or HEAD selection may have disabled it.
            val contentTypeSpinner = requireView().findViewById<Spinner>(R.id.contentTypeSpinner)
            contentTypeSpinner.isEnabled = true
            val contentType = contentTypeSpinner.selectedItem.toString()
            // file parameters go only in a multipart body.
            requireView().findViewById<Button>(R.id.fileButton).isEnabled = contentType == "multipart/form-data"

            // other methods can set parameter, text body or image body, depending on content type.
            when (contentType) {
                "application/x-www-form-urlencoded", "multipart/form-data" -> {
                    // Form types allow parameters only; for multipart, the file button was also
                    // enabled above.
                    requireView().findViewById<Button>(R.id.parameterButton).isEnabled = true
                    requireView().findViewById<Button>(R.id.textBodyButton).isEnabled = false
                    requireView().findViewById<Button>(R.id.imageBodyButton).isEnabled = false
                }
                "image/jpeg", "image/png", "image/gif" -> {
                    // Image types allow only the image body.
                    requireView().findViewById<Button>(R.id.parameterButton).isEnabled = false
                    requireView().findViewById<Button>(R.id.textBodyButton).isEnabled = false
                    requireView().findViewById<Button>(R.id.imageBodyButton).isEnabled = true
                }
                else -> {
                    requireView().findViewById<Button>(R.id.parameterButton).isEnabled = false
                    requireView().findViewById<Button>(R.id.textBodyButton).isEnabled = true
                    requireView().findViewById<Button>(R.id.imageBodyButton).isEnabled = false
                }
            }
        }
    }
}
