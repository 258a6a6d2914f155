/*
 * Shows a list of schools fetched from the network and, when one is tapped, opens either an import
 * screen or a web page screen for it. onViewCreated calls initial(), which sets a vertical layout
 * on the RecyclerView and then subscribes to the school request on an IO thread. Each school is
 * appended to the schools list on the main thread, and only on completion is an adapter built over
 * that list and shown in place of the loading text. The disposables set ties the request to the
 * view's lifetime and is cleared in onDestroyView.
 */
package com.quamevan.timetable.ui.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.quamevan.timetable.R
import com.quamevan.timetable.net.RetrofitHelper
import com.quamevan.timetable.net.ServiceAPI
import com.quamevan.timetable.net.bean.School
import com.quamevan.timetable.ui.fragment.adapter.SchoolAdapter
import com.quamevan.timetable.utility.Utils
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class SchoolFragment : Fragment() {

    /**
     * Filled one item at a time by onNext; the adapter and the click handler both read this same
     * list, so a position reported by the adapter indexes straight into it.
     */
    val schools = mutableListOf<School>()

    /** Requests still running when the view goes are cancelled, so no callback finds it gone. */
    private val disposables = CompositeDisposable()

    override fun onDestroyView() {
        // clear() disposes the running request but leaves the composite usable, unlike dispose(),
        // so a recreated view can add new requests to it.
        disposables.clear()
        super.onDestroyView()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_school, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initial()
    }

    private fun initial() {
        // The layout manager is set before any data arrives; the adapter is attached only in
        // onComplete.
        LinearLayoutManager(context).apply {
            orientation = LinearLayoutManager.VERTICAL
            view!!.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = this
        }

        // getSchool's result is flattened with fromIterable, and observeOn moves onNext, onError
        // and onComplete to the main thread so they can touch views.
        RetrofitHelper().getInstance().create(ServiceAPI.GetSchool::class.java)
            .getSchool()
            .subscribeOn(Schedulers.io())
            // Emit the schools of the response one by one
            .flatMap { Observable.fromIterable(it) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<School> {
                // Runs on the subscribing thread before any item arrives, hiding the list until
                // onComplete shows it; the request is cancelled if the view goes first.
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                    view!!.findViewById<RecyclerView>(R.id.recyclerView)?.visibility = View.GONE
                    view!!.findViewById<TextView>(R.id.loadingTv)?.visibility = View.VISIBLE
                }

                override fun onError(e: Throwable) {
                    Utils.showNetworkError(e, true)
                    // The list stays hidden, as onSubscribe left it, and the loading view now
                    // shows a failure text instead.
                    view!!.findViewById<TextView>(R.id.loadingTv)?.text = "列表加载失败,请重试"
                }

                override fun onComplete() {
                    // The adapter is built once, after every item has arrived, so the list appears
                    // complete; an empty response gives a visible but empty list.
                    val adapter = SchoolAdapter(context, schools)
                    adapter.setOnItemClickListener(object : SchoolAdapter.OnItemClickListener {
                        override fun onItemClick(view: View, position: Int) {
                            val transaction = fragmentManager?.beginTransaction()
                            transaction?.setCustomAnimations(
                                R.anim.push_left_in,
                                R.anim.push_left_out,
                                R.anim.push_right_in,
                                R.anim.push_right_out
                            )
                            // A type of 0 opens ImportFragment and 1 opens WebViewFragment; any
                            // other value matches no branch, so the begun transaction is never
                            // committed and nothing changes on screen.
                            when (schools[position].type) {
                                // add keeps this fragment underneath, and addToBackStack lets Back
                                // pop the new one off with the push_right pop animations; for
                                // example, tapping position 2 with type 1 adds a WebViewFragment
                                // built from schools[2].
                                0 -> transaction
                                    ?.add(
                                        R.id.container,
                                        ImportFragment.newInstance(schools[position])
                                    )
                                    ?.addToBackStack(null)
                                    ?.commit()
                                1 -> transaction
                                    ?.add(
                                        R.id.container,
                                        WebViewFragment.newInstance(schools[position])
                                    )
                                    ?.addToBackStack(null)
                                    ?.commit()
                            }
                        }
                    })
                    view!!.findViewById<RecyclerView>(R.id.recyclerView)?.adapter = adapter
                    view!!.findViewById<RecyclerView>(R.id.recyclerView)?.visibility = View.VISIBLE
                    view!!.findViewById<TextView>(R.id.loadingTv)?.visibility = View.GONE
                }

                override fun onNext(t: School) {
                    // Runs on the main thread because of observeOn, so the list needs no locking.
                    schools.add(t)
                }
            })
    }
}
