package co.ke.anewronics.remittancecollector

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat

/**
 * The payback card's chart: cumulative takings as a line, against the vehicle's purchase
 * price as a level line, both on the same scale.
 */
class PaybackChartView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val density = resources.displayMetrics.density

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f * density
        strokeJoin = Paint.Join.ROUND
        // A round cap also makes a lone point visible as a dot.
        strokeCap = Paint.Cap.ROUND
        color = ContextCompat.getColor(context, R.color.brand_green)
    }

    private val levelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1f * density
        color = ContextCompat.getColor(context, R.color.muted)
    }

    private val path = Path()
    private var points: List<PaybackPoint> = emptyList()
    private var purchasePrice = 0.0

    fun setData(points: List<PaybackPoint>, purchasePrice: Double) {
        this.points = points
        this.purchasePrice = purchasePrice
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val max = maxOf(points.maxOfOrNull { it.cumulative } ?: 0.0, purchasePrice)
        if (points.isEmpty() || max <= 0.0) return

        // Inset by the stroke width as well, so lines at the edges are not clipped.
        val inset = linePaint.strokeWidth
        val left = paddingLeft + inset
        val right = width - paddingRight - inset
        val top = paddingTop + inset
        val bottom = height - paddingBottom - inset
        fun yFor(value: Double) = bottom - ((value / max).toFloat() * (bottom - top))

        if (purchasePrice > 0) {
            val level = yFor(purchasePrice)
            canvas.drawLine(left, level, right, level, levelPaint)
        }

        if (points.size == 1) {
            canvas.drawPoint(left, yFor(points[0].cumulative), linePaint)
            return
        }
        val step = (right - left) / (points.size - 1)
        path.reset()
        points.forEachIndexed { i, point ->
            val x = left + i * step
            val y = yFor(point.cumulative)
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        canvas.drawPath(path, linePaint)
    }
}
