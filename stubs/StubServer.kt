// Stands in for the fleet owner's web server in tests: web login with session/XSRF cookies, the
// app's /app JSON API and the SMS webhooks, every answer computed from stubs/stub-data.json.
package co.ke.anewronics.remittancecollector.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit.DAYS
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

object StubServer {
    private const val SESSION_COOKIE = "remittance_session"
    private const val PAGE = 20

    // Money is kept in cents. A Payment is a driver's takings (party = driver) or a supplier
    // payment (party = supplier); party null = unmatched, shown in the review queue.
    private class User(val id: Int, val email: String, val password: String, val lineIds: List<Int>, val disabledReason: String?)
    private class Line(val id: Int, val label: String, val token: String)
    private class Party(val id: Int, val name: String, val active: Boolean, val phone: String? = null, val category: String? = null,
                        val target: Long? = null, val price: Long? = null, val purchaseDate: LocalDate? = null)
    private class Payment(val id: Int, var party: Int?, val receipt: String, val at: LocalDateTime, val amount: Long,
                          val charge: Long, val raw: String?) { val day: LocalDate get() = at.toLocalDate() }
    private class Req(val method: String, val query: Map<String, String>, val xsrf: String?,
                      val cookies: Map<String, String>, val body: String) {
        val form by lazy { parseForm(body) }
    }
    private class Resp(val status: Int, val type: String, val body: String, val headers: List<Pair<String, String>> = emptyList())
    private class HttpError(val status: Int, message: String) : Exception(message)

    private val users = mutableListOf<User>()
    private val lines = mutableListOf<Line>()
    private val drivers = mutableListOf<Party>()
    private val suppliers = mutableListOf<Party>()
    private val takings = mutableListOf<Payment>()
    private val outgoings = mutableListOf<Payment>()
    private val sessions = mutableMapOf<String, Pair<String, Int?>>()   // session id -> (XSRF token, user id)
    private var server: HttpServer? = null
    private val random = SecureRandom()
    private val timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")

    /** Reloads the data, forgets all sessions, starts the server once and returns its base URL. */
    @Synchronized
    fun start(): String {
        load(JSONObject(File("stubs/stub-data.json").readText()))
        sessions.clear()
        val running = server ?: HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also {
            it.createContext("/", ::handle)
            it.start()
            server = it
        }
        return "http://127.0.0.1:${running.address.port}".also { System.setProperty("remittance.base_url", it) }
    }

    // ---- data ----

    private fun load(data: JSONObject) {
        val today = LocalDate.now()
        fun JSONObject.str(key: String): String? = if (isNull(key)) null else getString(key)
        fun JSONObject.int(key: String): Int? = if (isNull(key)) null else getInt(key)
        fun JSONObject.money(key: String): Long? = str(key)?.let(::cents)
        fun <T> rows(key: String, make: JSONObject.() -> T) =
            data.getJSONArray(key).let { a -> (0 until a.length()).map { a.getJSONObject(it).make() } }
        fun payments(key: String) = data.getJSONArray(key).let { a -> (0 until a.length()).map { a.getJSONArray(it) } }.map { p ->
            val at = today.minusDays(p.getLong(3)).atTime(LocalTime.parse(p.getString(4)))
            val raw = p.optString(7, null)?.replace("{date}", at.format(DateTimeFormatter.ofPattern("d/M/yy")))
            Payment(p.getInt(0), if (p.isNull(1)) null else p.getInt(1), p.getString(2), at, cents(p.getString(5)), cents(p.optString(6, "0")), raw)
        }
        users.clear(); lines.clear(); drivers.clear(); suppliers.clear(); takings.clear(); outgoings.clear()
        users += rows("users") {
            val ids = getJSONArray("line_ids")
            val lineIds = (0 until ids.length()).map(ids::getInt)
            User(getInt("id"), getString("email"), getString("password"), lineIds, str("disabled_reason"))
        }
        lines += rows("phone_lines") { Line(getInt("id"), getString("label"), getString("webhook_token")) }
        drivers += rows("drivers") {
            Party(getInt("id"), getString("name"), getString("status") == "active", phone = getString("phone"),
                target = money("daily_target"), price = money("purchase_price"),
                purchaseDate = int("purchase_days_ago")?.let { today.minusDays(it.toLong()) })
        }
        suppliers += rows("suppliers") {
            Party(getInt("id"), getString("name"), getString("status") == "active", category = str("category"))
        }
        takings += payments("driver_payments")
        outgoings += payments("supplier_payments")
    }

    private fun cents(text: String): Long =
        BigDecimal(text.replace(",", "")).movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact()
    private fun money(c: Long): String = BigDecimal.valueOf(c, 2).toPlainString()   // list rows: "1500.00"
    private fun number(c: Long): Double = c / 100.0                                  // totals: 1500
    private fun obj(vararg fields: Pair<String, Any?>) = JSONObject().apply { fields.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }
    private fun List<Payment>.of(party: Int) = filter { it.party == party }.sortedBy { it.at }
    private fun daysIn(start: LocalDate, end: LocalDate): Long = if (end < start) 0 else DAYS.between(start, end) + 1
    private fun status(p: Party) = if (p.active) "active" else "inactive"

    // ---- HTTP plumbing ----

    private fun handle(ex: HttpExchange) {
        val resp = try {
            val cookies = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }
                .map { it.trim().split('=', limit = 2) }.filter { it.size == 2 }.associate { it[0] to it[1] }
            val req = Req(ex.requestMethod, parseForm(ex.requestURI.rawQuery.orEmpty()), ex.requestHeaders.getFirst("X-XSRF-TOKEN"),
                cookies, ex.requestBody.readBytes().toString(Charsets.UTF_8))
            synchronized(this) { route(req, ex.requestURI.rawPath.trimEnd('/').split('/').drop(1)) }
        } catch (e: HttpError) {
            message(e.status, e.message)
        } catch (e: Exception) {
            message(500, "Server error: $e")
        }
        try {
            resp.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            if (resp.type.isNotEmpty()) ex.responseHeaders.set("Content-Type", resp.type)
            val bytes = resp.body.toByteArray()
            ex.sendResponseHeaders(resp.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
        } finally {
            ex.close()
        }
    }

    private fun parseForm(text: String): Map<String, String> = text.split('&').filter { it.isNotEmpty() }.associate {
        val kv = it.split('=', limit = 2)
        URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
    }

    private fun json(body: Any, status: Int = 200) = Resp(status, "application/json", body.toString())
    private fun message(status: Int, text: String?) = json(obj("message" to text), status)
    private fun html(status: Int, title: String, inner: String, headers: List<Pair<String, String>> = emptyList()) =
        Resp(status, "text/html; charset=utf-8",
            "<!DOCTYPE html><html><head><title>$title</title></head><body>$inner</body></html>", headers)
    private fun redirect(to: String, headers: List<Pair<String, String>> = emptyList()) = Resp(302, "", "", headers + ("Location" to to))
    private fun csv(name: String, header: String, rows: List<List<Any?>>): Resp {
        fun cell(v: Any?) = (v ?: "").toString().let { s -> if (s.any { it in ",\"\n" }) "\"${s.replace("\"", "\"\"")}\"" else s }
        val text = (listOf(header) + rows.map { it.joinToString(",", transform = ::cell) }).joinToString("\n", postfix = "\n")
        return Resp(200, "text/csv; charset=utf-8", text, listOf("Content-Disposition" to "attachment; filename=\"$name.csv\""))
    }

    /** A new session: its cookie and a URL-encoded XSRF-TOKEN whose raw value holds '=' (and often '/' or '+'). */
    private fun newSession(userId: Int?): List<Pair<String, String>> {
        fun bytes(n: Int) = ByteArray(n).also(random::nextBytes)
        val id = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes(24))
        val xsrf = Base64.getEncoder().encodeToString(bytes(31))   // 31 bytes: always ends in "=="
        sessions[id] = xsrf to userId
        return listOf(
            "Set-Cookie" to "XSRF-TOKEN=${URLEncoder.encode(xsrf, "UTF-8")}; Path=/",
            "Set-Cookie" to "$SESSION_COOKIE=$id; Path=/; HttpOnly",
        )
    }

    private fun session(r: Req) = r.cookies[SESSION_COOKIE]?.let { sessions[it] }
    private fun xsrfOk(r: Req) = session(r)?.first?.let { it == r.xsrf } == true

    private fun route(r: Req, segs: List<String>): Resp {
        val path = "/" + segs.joinToString("/")
        return when {
            path == "/login" && r.method == "GET" ->
                html(200, "Log in", "<form method=\"post\" action=\"/login\"></form>", newSession(null))
            path == "/login" && r.method == "POST" -> login(r)
            path == "/dashboard" && r.method == "GET" ->
                if (session(r)?.second != null) html(200, "Dashboard", "<h1>Dashboard</h1>") else redirect("/login")
            segs.firstOrNull() == "webhook" && r.method == "POST" -> webhook(r, segs)
            // "GET drivers/{id}/history": numeric segments become {id}, their values go in ids.
            segs.firstOrNull() == "app" -> {
                val route = segs.drop(1).joinToString("/") { if (it.toIntOrNull() != null) "{id}" else it }
                app(r, "${r.method} $route", segs.mapNotNull { it.toIntOrNull() })
            }
            else -> message(404, "Not found.")
        }
    }

    private fun login(r: Req): Resp {
        if (!xsrfOk(r)) return html(419, "Page Expired", "<div class=\"ml-4 text-lg\">Page Expired</div>")
        val user = users.firstOrNull { it.email.equals(r.form["email"]?.trim(), ignoreCase = true) && it.password == r.form["password"] }
            ?: return redirect("/login")
        // The reason is stored HTML-escaped, as the server's error page prints it.
        user.disabledReason?.let { return html(403, "Forbidden", "<div class=\"flex\"><div class=\"ml-4 text-lg\">$it</div></div>") }
        r.cookies[SESSION_COOKIE]?.let(sessions::remove)
        return redirect("/dashboard", newSession(user.id))
    }

    private fun app(r: Req, route: String, ids: List<Int>): Resp {
        val user = users.firstOrNull { it.id == session(r)?.second } ?: return message(401, "Unauthenticated.")
        if (r.method == "POST" && !xsrfOk(r)) return message(419, "CSRF token mismatch.")
        val page = r.query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        return when (route) {
            "GET phone-lines" -> json(obj("phone_lines" to JSONArray(lines.filter { it.id in user.lineIds }.map {
                obj("id" to it.id, "label" to it.label, "webhook_token" to it.token)
            })))
            "GET dashboard" -> json(dashboard())
            "GET drivers" -> json(paged("drivers", drivers, page) { d ->
                obj("id" to d.id, "name" to d.name, "status" to status(d), "daily_target" to d.target?.let(::money),
                    "total_paid" to money(takings.of(d.id).sumOf { it.amount }))
            })
            "GET drivers/{id}/history" -> json(driverHistory(find(drivers, ids[0], "Driver"), r, page))
            "GET drivers/{id}/history/export" -> {
                val payments = driverRange(find(drivers, ids[0], "Driver"), r).third.reversed()
                csv("driver-${ids[0]}-history", "receipt_code,received_at,amount",
                    payments.map { listOf(it.receipt, it.at.format(timeFormat), money(it.amount)) })
            }
            "GET suppliers" -> json(paged("suppliers", suppliers, page) { s ->
                val list = outgoings.of(s.id)
                obj("id" to s.id, "name" to s.name, "status" to status(s), "category" to (s.category ?: ""),
                    "total_paid" to money(list.sumOf { it.amount }), "payments_count" to list.size)
            })
            "GET suppliers/{id}/history" -> json(supplierHistory(find(suppliers, ids[0], "Supplier"), page))
            "GET suppliers/{id}/history/export" -> {
                val payments = outgoings.of(find(suppliers, ids[0], "Supplier").id).reversed()
                csv("supplier-${ids[0]}-history", "receipt_code,paid_at,amount,charge",
                    payments.map { listOf(it.receipt, it.at.format(timeFormat), money(it.amount), money(it.charge)) })
            }
            "GET ledger" -> json(ledger(r))
            "GET ledger/export" -> ledgerExport(r)
            "GET messages" -> json(messages())
            "POST messages/{id}/match" -> match(takings, ids[0], drivers, r.form["driver_id"], "driver")
            "POST supplier-payments/{id}/match" -> match(outgoings, ids[0], suppliers, r.form["supplier_id"], "supplier")
            else -> message(404, "Not found.")
        }
    }

    private fun find(parties: List<Party>, id: Int?, kind: String) =
        parties.firstOrNull { it.id == id } ?: throw HttpError(404, "$kind not found.")

    private fun match(list: List<Payment>, id: Int, parties: List<Party>, partyId: String?, kind: String): Resp {
        val payment = list.firstOrNull { it.id == id } ?: throw HttpError(404, "Payment not found.")
        val party = partyId?.toIntOrNull() ?: throw HttpError(422, "The ${kind}_id field is required.")
        payment.party = find(parties, party, kind.replaceFirstChar(Char::uppercase)).id
        return json(obj("message" to "Payment matched.", "id" to payment.id, "${kind}_id" to payment.party))
    }

    private fun date(r: Req, key: String): LocalDate? = r.query[key]?.takeIf { it.isNotBlank() }?.let {
        runCatching { LocalDate.parse(it) }.getOrElse { throw HttpError(422, "The $key is not a valid date.") }
    }

    private fun <T> paged(key: String, all: List<T>, page: Int, row: (T) -> JSONObject): JSONObject =
        JSONObject().put(key, JSONArray(all.drop((page - 1) * PAGE).take(PAGE).map(row)))
            .put("current_page", page).put("last_page", maxOf(1, (all.size + PAGE - 1) / PAGE))

    // ---- screens ----

    private fun dashboard(): JSONObject {
        val today = LocalDate.now()
        val todays = takings.filter { it.party != null && it.day == today }
        return obj(
            "today_revenue" to number(todays.sumOf { it.amount }),
            "today_expenses" to number(outgoings.filter { it.party != null && it.day == today }.sumOf { it.amount + it.charge }),
            "drivers" to JSONArray(drivers.filter { it.active }.map { d ->
                obj("id" to d.id, "name" to d.name, "expected" to d.target?.let(::money),
                    "received" to money(todays.filter { it.party == d.id }.sumOf { it.amount }))
            }),
        )
    }

    /** Start, end and the driver's payments between them (default: first payment or purchase date .. today). */
    private fun driverRange(d: Party, r: Req): Triple<LocalDate, LocalDate, List<Payment>> {
        val all = takings.of(d.id)
        val start = date(r, "start_date") ?: listOfNotNull(all.firstOrNull()?.day, d.purchaseDate).minOrNull() ?: LocalDate.now()
        val end = date(r, "end_date") ?: LocalDate.now()
        return Triple(start, end, all.filter { it.day in start..end })
    }

    private fun driverHistory(d: Party, r: Req, page: Int): JSONObject {
        val (start, end, inRange) = driverRange(d, r)
        val byDay = inRange.groupBy { it.day }.mapValues { (_, ps) -> ps.sumOf { it.amount } }
        // Consistency counts the range's days up to today, and only for a driver with a target.
        val counted = if (d.target == null) emptyList()
            else generateSequence(start) { it.plusDays(1) }.takeWhile { it <= minOf(end, LocalDate.now()) }.toList()
        val met = counted.count { (byDay[it] ?: 0) >= d.target!! }
        val (payback, trend) = payback(d)
        return paged("payments", inRange.reversed(), page) {
            obj("receipt_code" to it.receipt, "received_at" to it.at.format(timeFormat), "amount" to money(it.amount))
        }.put("expected_total", number((d.target ?: 0) * daysIn(start, end)))
            .put("range_total", number(inRange.sumOf { it.amount }))
            .put("payments_count", inRange.size)
            .put("consistency", obj("met" to met, "applicable" to counted.size,
                "percent" to if (counted.isEmpty()) null else Math.round(100.0 * met / counted.size).toInt()))
            .put("payback", payback ?: JSONObject.NULL).put("payback_trend", trend)
    }

    private fun payback(d: Party): Pair<JSONObject?, JSONArray> {
        val price = d.price ?: return null to JSONArray()
        val today = LocalDate.now()
        val all = takings.of(d.id)
        val since = d.purchaseDate ?: all.firstOrNull()?.day ?: today
        var received = 0L
        val cumulative = all.filter { it.day >= since }.groupBy { it.day }.map { (day, ps) ->
            received += ps.sumOf { it.amount }
            day to received
        }
        val paidBackOn = cumulative.firstOrNull { it.second >= price }?.first
        val elapsed = DAYS.between(since, paidBackOn ?: today)
        val average = received.toDouble() / maxOf(1L, elapsed)
        val remaining = maxOf(0L, price - received)
        val projected = if (paidBackOn != null || average <= 0) null else today.plusDays(Math.ceil(remaining / average).toLong())
        return obj(
            "percent_recovered" to Math.round(1000.0 * received / price) / 10.0,
            "purchase_price" to number(price), "total_received" to number(received), "remaining" to number(remaining),
            "is_paid_back" to (received >= price), "projected_payback_date" to projected?.toString(), "days_elapsed" to elapsed,
            "counting_since" to since.toString(), "purchase_date" to d.purchaseDate?.toString(),
        ) to JSONArray(cumulative.map { (day, sum) -> obj("date" to day.toString(), "cumulative" to money(sum)) })
    }

    private fun supplierHistory(s: Party, page: Int): JSONObject {
        val list = outgoings.of(s.id)
        return paged("payments", list.reversed(), page) {
            obj("receipt_code" to it.receipt, "paid_at" to it.at.format(timeFormat), "amount" to money(it.amount), "charge" to money(it.charge))
        }.put("total_paid", number(list.sumOf { it.amount })).put("total_charges", number(list.sumOf { it.charge }))
    }

    private fun ledger(r: Req): JSONObject {
        val range = (date(r, "start_date") ?: LocalDate.now())..(date(r, "end_date") ?: LocalDate.now())
        val days = daysIn(range.start, range.endInclusive)
        val income = drivers.map { d ->
            Triple(d.name, d.target?.let { it * days }, takings.filter { it.party == d.id && it.day in range }.sumOf { it.amount })
        }
        val expenses = suppliers.map { s -> s.name to outgoings.filter { it.party == s.id && it.day in range } }
            .filter { it.second.isNotEmpty() }
        val totalIncome = income.sumOf { it.third }
        val totalExpenses = expenses.sumOf { (_, ps) -> ps.sumOf { it.amount + it.charge } }
        return obj(
            "total_income" to number(totalIncome), "total_expenses" to number(totalExpenses),
            "net" to number(totalIncome - totalExpenses),
            "income_by_driver" to JSONArray(income.map { (name, expected, actual) ->
                obj("driver_name" to name, "expected" to expected?.let(::money), "actual" to money(actual),
                    "variance" to expected?.let { money(actual - it) })
            }),
            "expenses_by_supplier" to JSONArray(expenses.map { (name, ps) ->
                obj("supplier_name" to name, "total" to money(ps.sumOf { it.amount }), "charges" to money(ps.sumOf { it.charge }))
            }),
        )
    }

    /** The ledger's rows as CSV, read back from the same JSON the screen gets. */
    private fun ledgerExport(r: Req): Resp {
        val ledger = ledger(r)
        fun rows(key: String) = ledger.getJSONArray(key).let { a -> (0 until a.length()).map(a::getJSONObject) }
        fun JSONObject.cell(key: String) = if (isNull(key)) null else getString(key)
        return csv("ledger", "type,name,expected,amount,variance,charges",
            rows("income_by_driver").map {
                listOf("income", it.cell("driver_name"), it.cell("expected"), it.cell("actual"), it.cell("variance"), null)
            } + rows("expenses_by_supplier").map {
                listOf("expense", it.cell("supplier_name"), null, it.cell("total"), null, it.cell("charges"))
            })
    }

    private fun messages(): JSONObject {
        fun queue(list: List<Payment>, timeKey: String) = JSONArray(list.filter { it.party == null }.sortedByDescending { it.at }
            .map { obj("id" to it.id, "amount" to money(it.amount), timeKey to it.at.format(timeFormat), "raw_text" to it.raw) })
        fun names(list: List<Party>) = JSONArray(list.filter { it.active }.map { obj("id" to it.id, "name" to it.name) })
        return obj("messages" to queue(takings, "received_at"), "supplier_payments" to queue(outgoings, "paid_at"),
            "drivers" to names(drivers), "suppliers" to names(suppliers))
    }

    // ---- webhooks ----

    private const val AMOUNT = """Ksh\s?([\d,]+(?:\.\d{1,2})?)"""
    private val receivedSms =
        Regex("""^(\w+)\s+Confirmed\..*?received\s+$AMOUNT\s+from\s+(.+?)\s+(\+?\d{9,12})\b""", RegexOption.DOT_MATCHES_ALL)
    private val paidToSms = Regex("""^(\w+)\s+Confirmed\.\s*$AMOUNT\s+paid to\s+(.+?)\.?\s+on\s+\d""", RegexOption.DOT_MATCHES_ALL)
    private val transactionCost = Regex("""Transaction cost,?\s*$AMOUNT""")

    /** 0712.., 254712.. and 712.. all become 0712... */
    private fun phone(text: String): String = text.filter { it.isDigit() }.let {
        when { it.startsWith("254") && it.length == 12 -> "0" + it.drop(3); it.length == 9 -> "0$it"; else -> it }
    }

    private fun webhook(r: Req, segs: List<String>): Resp {
        if (lines.none { it.token == segs.getOrNull(2) }) return message(404, "Unknown webhook token.")
        val body = runCatching { JSONObject(r.body.ifBlank { "{}" }) }.getOrElse { throw HttpError(422, "Body is not JSON.") }
        return when (segs.drop(3).joinToString("/", prefix = segs[1] + "/")) {
            "driver-activity/" -> message(200, "OK")
            "sms/" -> json(obj("message" to "Received.", "stored" to store(body)))
            "sms/bulk" -> {
                val list = body.optJSONArray("messages") ?: JSONArray()
                for (i in 0 until list.length()) store(list.getJSONObject(i))
                json(obj("received" to list.length()))
            }
            else -> message(404, "Not found.")
        }
    }

    /** Turns one forwarded SMS into a driver or supplier payment; returns what it became. */
    private fun store(sms: JSONObject): String {
        val text = sms.optString("text")
        val millis = if (sms.has("timestamp")) sms.getLong("timestamp") else System.currentTimeMillis()
        val at = LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()).withNano(0)
        fun add(list: MutableList<Payment>, receipt: String, party: Party?, amount: String, charge: Long, kind: String): String {
            if (list.any { it.receipt == receipt }) return "duplicate"
            list += Payment((list.maxOfOrNull { it.id } ?: 0) + 1, party?.id, receipt, at, cents(amount), charge, text)
            return kind
        }
        receivedSms.find(text)?.destructured?.let { (receipt, amount, _, from) ->
            return add(takings, receipt, drivers.firstOrNull { phone(it.phone!!) == phone(from) }, amount, 0, "driver_payment")
        }
        paidToSms.find(text)?.destructured?.let { (receipt, amount, payee) ->
            val charge = transactionCost.find(text)?.groupValues?.get(1)?.let(::cents) ?: 0
            val supplier = suppliers.firstOrNull { it.name.equals(payee.trim(), ignoreCase = true) }
            return add(outgoings, receipt, supplier, amount, charge, "supplier_payment")
        }
        return "ignored"
    }
}
