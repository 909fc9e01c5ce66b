/*
 * Builds the connection settings for an analytics SOAP web service and sends a logon request with
 * them. The endpoint and namespace are derived from the host, port and version unless full
 * overrides are set, and the logon call uses both.
 */
package obi.soap

import common.Utils

import groovy.util.logging.Slf4j

import wslite.soap.SOAPClient
import wslite.soap.SOAPClientException

@Slf4j
class Session {

    String wsUser
    String wsPassword
    String wsHost = Utils.getHostname()
    Integer wsPort = 9704
    Integer wsVersion = 8
    String wsUrl
    String wsXmlns

    def getUrl() {
        def url = wsUrl ?: "http://${wsHost}:${wsPort}/analytics-ws/saw.dll/wsdl/v${wsVersion}"
        log.debug("Using url ${url}")
        return url
    }

    def getEndpoint(String extension) {
        def endpoint = getUrl() + '?SoapImpl=' + extension
        log.debug("Using endpoint ${endpoint}")
        return endpoint
    }

    def getXmlns() {
        def xmlns = wsXmlns ?: 'urn://oracle.bi.webservices/v' + wsVersion
        log.debug("Using xmlns ${xmlns}")
        return xmlns
    }

    def getSessionId() {
        def endpoint = getEndpoint('nQSessionService')
        try {
            // The SOAPAction header reuses the full endpoint URL, and the method returns the whole
            // response envelope rather than an extracted id.
            return new SOAPClient(endpoint).send(SOAPAction: endpoint) {
                body {
                    logon(xmlns: getXmlns()) {
                        name(wsUser)
                        password(wsPassword)
                    }
                }
            }.envelope
        } catch (SOAPClientException e) {
            // Only SOAP client failures are rewrapped here, keeping the original as the cause.
            throw new Exception('Unable to make nQSessionService connection. Confirm credentials and try again.', e)
        }
    }
}
