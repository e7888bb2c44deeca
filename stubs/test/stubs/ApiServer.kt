// Host side, for tests and starts: a stand-in for the company web API on okhttp's mockwebserver.
// Accounts (ID token -> jobs or vehicle folders) come from accounts.json in stubs/data; uploads
// are kept, and a new registration becomes a new folder.
package stubs

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate

class ApiServer : Dispatcher() {
    /** One uploaded file: where it was filed, its part's file name and type, and its bytes. */
    class Upload(val path: String, val fileName: String?, val type: String?, val bytes: ByteArray)

    val accounts = JSONObject(javaClass.getResource("/accounts.json")!!.readText())
    val uploads = ArrayList<Upload>()
    private val server = MockWebServer().also { it.dispatcher = this }

    /** Starts on 127.0.0.1 and gives the base address. */
    fun start(): String {
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        return server.url("/").toString().trimEnd('/')
    }

    fun stop() = server.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")
        val account = accounts.optJSONObject(token ?: "") ?: return answer(401)
        val segments = request.requestUrl!!.pathSegments
        return when {
            request.method == "GET" && segments == listOf("api", "jobs") ->
                account.optJSONArray("jobs")?.let { answer(200, it) } ?: answer(403)
            request.method == "GET" && segments == listOf("api", "documents", "folders") ->
                answer(200, account.optJSONArray("folders") ?: JSONArray())
            request.method == "POST" && segments.size == 4 && segments[0] == "api" && segments[1] == "jobs" &&
                segments[3] == "documents" -> {
                val jobs = account.optJSONArray("jobs") ?: JSONArray()
                val known = (0 until jobs.length()).any { jobs.getJSONObject(it).optString("id") == segments[2] }
                if (known) keep(request) else answer(404)
            }
            request.method == "POST" && segments.size == 5 && segments.subList(0, 3) == listOf("api", "documents", "folders") &&
                segments[4] == "documents" -> {
                val folders = account.optJSONArray("folders") ?: JSONArray().also { account.put("folders", it) }
                val reg = segments[3]
                if ((0 until folders.length()).none { folders.getJSONObject(it).optString("vehicleReg") == reg }) {
                    folders.put(JSONObject().put("vehicleReg", reg).put("name", reg)
                        .put("lastUpdatedAt", LocalDate.now().toString()))
                }
                keep(request)
            }
            else -> answer(404)
        }
    }

    /** Keeps the multipart part "file"; a request without one answers 400. */
    private fun keep(request: RecordedRequest): MockResponse {
        val boundary = request.getHeader("Content-Type")?.toMediaType()?.parameter("boundary") ?: return answer(400)
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: return answer(400)
                val disposition = part.headers["Content-Disposition"].orEmpty()
                if (!disposition.contains("name=\"file\"")) continue
                val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                uploads.add(Upload(request.requestUrl!!.encodedPath, fileName, part.headers["Content-Type"],
                    part.body.readByteArray()))
                return answer(201)
            }
        }
    }

    private fun answer(code: Int, body: JSONArray? = null) =
        MockResponse().setResponseCode(code).apply { if (body != null) setBody(body.toString()) }
}
