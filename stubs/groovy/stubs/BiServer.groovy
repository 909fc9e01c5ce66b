/*
 * Stand-in for the BI server's web services, which are not rebuilt: a JDK HTTP server on localhost
 * that answers the lifecycle REST calls under /bi-lcm/v1/si/<serviceInstance>/rpd/<command> (basic
 * authentication) by running the command-line tool stand-in of the domain home on the parts that it
 * receives, so both share the same live repository, and the SOAP calls at /analytics-ws/saw.dll that
 * obi.soap sends: logon answers a session id, which reloadMetadata must carry. For the validation tool
 * stand-in, /analytics/saw.dll?catalog&path=<folder> lists the live catalog's analyses and their SQL.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

class BiServer {

    HttpServer server
    File domainHome
    String user, password
    Set sessions = [] as Set

    static BiServer start(File domainHome, int port, String user, String password) {
        def bi = new BiServer(domainHome: domainHome, user: user, password: password)
        bi.server = HttpServer.create(new InetSocketAddress('localhost', port), 0)
        bi.server.createContext('/bi-lcm/') { bi.answer(it) { bi.rest(it) } }
        bi.server.createContext('/analytics-ws/') { bi.answer(it) { bi.soap(it) } }
        bi.server.createContext('/analytics/') { bi.answer(it) { bi.catalog(it) } }
        bi.server.start()
        return bi
    }

    void stop() { server.stop(0) }

    void answer(HttpExchange exchange, Closure handler) {
        def (int status, String type, byte[] body) = handler(exchange)
        exchange.responseHeaders.add('Content-Type', type)
        exchange.sendResponseHeaders(status, body.length)
        exchange.responseBody.withStream { it.write(body) }
    }

    boolean authorized(HttpExchange exchange) {
        exchange.requestHeaders.getFirst('Authorization') == 'Basic ' + "$user:$password".bytes.encodeBase64()
    }

    /**
     * The analyses under the folder named by the path parameter, one per line: the catalog path, a
     * tab, and the analysis's logical SQL.
     */
    def catalog(HttpExchange exchange) {
        if (!authorized(exchange)) return [401, 'text/plain', 'Unauthorized'.bytes]
        def folder = URLDecoder.decode((exchange.requestURI.rawQuery =~ /path=([^&]*)/)[0][1], 'UTF-8')
        def root = new File(domainHome, 'bidata/service_instances').listFiles()?.find()?.with { new File(it, 'metadata/content/catalog/root') }
        def items = []
        new File(root, folder).eachFileRecurse(groovy.io.FileType.FILES) { if (!it.name.endsWith('.atr')) items << it }
        [200, 'text/plain', items.sort().collect { "/${root.toPath().relativize(it.toPath())}\t${it.readLines().find { it =~ /(?i)select/ } ?: ''}" }.join('\n').bytes]
    }

    def rest(HttpExchange exchange) {
        if (!authorized(exchange)) return [401, 'text/plain', 'Unauthorized'.bytes]
        def command = exchange.requestURI.path.tokenize('/').last()
        def parts = parse(exchange.requestHeaders.getFirst('Content-Type'), exchange.requestBody.bytes)
        def dir = File.createTempDir()
        try {
            // the uploaded file, if any, and the repository password go to the tool as its arguments
            def name = ['file', 'cp-param-file'].find { parts[it] }
            def input = name ? new File(dir, name) : null
            input?.bytes = parts[name]
            def secret = parts['target-password'] ?: parts['rpd-password']
            def output = new File(dir, 'output')
            def args = [(command.startsWith('update') ? '-C' : '-I'): input?.path, '-O': output.path, '-W': secret ? new String(secret) : null]
            def cmd = [new File(domainHome, 'bitools/bin/datamodel.sh').path, command] + args.findAll { it.value }.collect { [it.key, it.value] }.flatten()
            def proc = cmd.execute()
            def log = new StringBuilder()
            proc.waitForProcessOutput(log, log)
            if (proc.exitValue()) return [500, 'text/plain', log.toString().bytes]
            return [200, 'application/octet-stream', output.exists() ? output.bytes : log.toString().bytes]
        } finally {
            dir.deleteDir()
        }
    }

    /**
     * The named parts of a form: urlencoded fields or multipart/form-data parts.
     */
    static Map<String, byte[]> parse(String type, byte[] body) {
        def text = new String(body, 'ISO-8859-1')
        if (!type?.startsWith('multipart/')) {
            return text.tokenize('&').collectEntries { def (k, v) = it.split('=', 2); [URLDecoder.decode(k, 'UTF-8'), URLDecoder.decode(v ?: '', 'UTF-8').bytes] }
        }
        def boundary = '--' + (type =~ /boundary="?([^";]+)/)[0][1]
        text.split(java.util.regex.Pattern.quote(boundary)).findAll { it.contains('\r\n\r\n') }.collectEntries { part ->
            def (head, content) = [part.substring(0, part.indexOf('\r\n\r\n')), part.substring(part.indexOf('\r\n\r\n') + 4)]
            [(head =~ /name="([^"]+)"/)[0][1], content.substring(0, content.length() - 2).getBytes('ISO-8859-1')]
        }
    }

    def soap(HttpExchange exchange) {
        def body = new XmlSlurper().parse(exchange.requestBody).Body.'*'[0]
        def operation = body.name()
        if (operation == 'logon') {
            if (body.name.text() != user || body.password.text() != password) return fault('Authentication failed: invalid user or password')
            def id = UUID.randomUUID().toString()
            sessions << id
            return envelope("<logonResult xmlns=\"${body.namespaceURI()}\"><sessionID>$id</sessionID></logonResult>")
        }
        if (!(body.sessionID.text() in sessions)) return fault('Invalid session ID or session expired')
        if (operation == 'reloadMetadata') {
            new File(domainHome, 'bidata').mkdirs()
            new File(domainHome, 'bidata/reloaded').text = new Date().toString()
            return envelope("<reloadMetadataResult xmlns=\"${body.namespaceURI()}\"/>")
        }
        return fault("Operation $operation is not served")
    }

    def envelope(String content, int status = 200) {
        [status, 'text/xml; charset=UTF-8',
         "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>$content</soap:Body></soap:Envelope>".bytes]
    }

    def fault(String message) {
        envelope("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>$message</faultstring></soap:Fault>", 500)
    }
}
