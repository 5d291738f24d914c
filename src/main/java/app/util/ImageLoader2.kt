/*
 * Loads ImageBean URLs into a viewer's image views; other items and beans without a URL are
 * ignored. Plain ImageViews go straight through Glide, keeping their current drawable as the
 * placeholder. Subsampling views instead get the image downloaded to a file on an IO thread, then
 * set from that file's URI on the main thread. pending keeps at most one in-flight download per
 * subsampling view, failures show a short toast, and each subscription is handed the view's
 * lifecycle.
 */
package app.util

import android.net.Uri
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.games.yikegames.base.APP
import com.games.yikegames.logic.model.ImageBean
import com.games.yikegames.uitl.lifecycleOwner
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Observable as Observable2
import io.reactivex.schedulers.Schedulers as IoScheduler
import app.viewer.ImageBinder
import app.viewer.PagingItem
import io.reactivex.disposables.Disposable
import java.io.File
import java.util.WeakHashMap

class ImageLoader2 : ImageBinder {

    /**
     * Weak keys keep a discarded view from staying reachable through this map; doFinally removes
     * the entry on completion, error or dispose.
     */
    private val pending = WeakHashMap<SubsamplingScaleImageView, Disposable>()

    override fun bindImage(view: ImageView, data: PagingItem, viewHolder: RecyclerView.ViewHolder) {
        (data as? ImageBean)?.let {
            it.url?.let { url ->
                Glide.with(view).load(url).placeholder(view.drawable).into(view)
            }
        }
    }

    override fun bindSubsamplingImage(
        subsamplingView: SubsamplingScaleImageView,
        data: PagingItem,
        viewHolder: RecyclerView.ViewHolder
    ) {
        (data as? ImageBean)?.let {
            it.url?.let { url ->
                createObservable(url)
                    .subscribeOn(IoScheduler.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe { d -> pending[subsamplingView]?.dispose(); pending[subsamplingView] = d }
                    .doFinally { pending.remove(subsamplingView) }
                    .doOnNext(ImageSetterCallback(subsamplingView))
                    .doOnError(ErrorToastHandler)
                    .subscribe(LifecycleSubscriber(subsamplingView.lifecycleOwner.lifecycle))
            }
        }
    }

    private fun createObservable(url: String): Observable2<File> {
        return Observable2.create<File> { emitter ->
            try {
                // submit().get() blocks until Glide has the file, which is why the stream
                // subscribes on the IO scheduler.
                val file = Glide.with(APP.context).asFile().load(url).submit().get()
                emitter.onNext(file)
                emitter.onComplete()
            } catch (e: Exception) {
                // Skips onError once the subscriber has disposed, since RxJava would otherwise
                // send the error to its global error handler.
                if (!emitter.isDisposed) emitter.onError(e)
            }
        }
    }

    /**
     * 设置图片回调方法
     */
    private class ImageSetterCallback(
        private val view: SubsamplingScaleImageView
    ) : (File) -> Unit {

        override fun invoke(file: File) {
            view.setImage(ImageSource.uri(Uri.fromFile(file)))
        }
    }

    /**
     * 错误处理回调方法
     */
    private object ErrorToastHandler : (Throwable) -> Unit {
        override fun invoke(e: Throwable) {
            ToastUtils.showShort(e.message)
        }
    }
}
