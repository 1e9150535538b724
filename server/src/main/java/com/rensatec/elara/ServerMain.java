/*
 * Starts the transaction server by building every service by hand and wiring it through setters.
 * It then publishes six SOAP endpoints and one JAX-RS service under the configured address. The
 * configuration, id handler, transaction store, facade, error stream and security checkers are
 * single instances shared by all endpoints. One RestErrorHandler is shared between
 * OtmaPGApxPhysicalCommon, which records each thread's status, and the REST service. All wiring
 * finishes before the first publish, because an endpoint can take requests as soon as it is
 * created.
 */
package com.rensatec.elara;

import com.rensatec.elara.configuration.manager.ConfigurationManager;
import com.rensatec.elara.integration.physical.protocol.common.OtmaPGApxPhysicalCommon;
import com.rensatec.elara.integration.physical.protocol.rest.OtmaPGApxRestServiceImpl;
import com.rensatec.elara.integration.physical.protocol.rest.util.JsonParseExceptionMapper;
import com.rensatec.elara.integration.physical.protocol.ws.ConnectorWebService;
import com.rensatec.elara.integration.physical.protocol.ws.GenericWebService;
import com.rensatec.elara.integration.physical.protocol.ws.OtmaPGApxWebService;
import com.rensatec.elara.integration.physical.protocol.ws.OtmaPGWebService;
import com.rensatec.elara.integration.physical.protocol.ws.OtmaWebService;
import com.rensatec.elara.integration.physical.protocol.ws.PS9WebService;
import com.rensatec.elara.logical.provisioning.parser.DataFieldCreator;
import com.rensatec.elara.logical.service.activator.error.stream.ErrorStream;
import com.rensatec.elara.logical.synchronous.facade.LogicalSynchronousFacade;
import com.rensatec.elara.logical.utilities.LogicalProtocolUtils;
import com.rensatec.elara.physical.id.handler.IdHandlerService;
import com.rensatec.elara.physical.ws.http.impl.ConnectorWebServiceImpl;
import com.rensatec.elara.physical.ws.http.impl.GenericWebServiceImpl;
import com.rensatec.elara.physical.ws.http.impl.OtmaPGApxWebServiceImpl;
import com.rensatec.elara.physical.ws.http.impl.OtmaPGWebServiceImpl;
import com.rensatec.elara.physical.ws.http.impl.OtmaWebServiceImpl;
import com.rensatec.elara.physical.ws.http.impl.PS9WebServiceImpl;
import com.rensatec.elara.raml.RamlGenerator;
import com.rensatec.elara.support.provisioning.store.TransactionStoreDelegate;
import com.rensatec.elara.support.rest.error.handler.RestErrorHandler;
import com.rensatec.elara.support.security.TransactionSecurity;
import com.rensatec.elara.support.security.channelEnvironmentService.TransactionSecurityChannelEnvironmentService;
import com.rensatec.elara.support.security.deprovisioning.TransactionSecurityDeprovisioning;
import com.rensatec.elara.utility.customLog.LogsApxUtils;

import java.util.Arrays;
import java.util.ServiceLoader;

import org.apache.cxf.aegis.databinding.AegisDatabinding;
import org.apache.cxf.endpoint.Server;
import org.apache.cxf.frontend.ServerFactoryBean;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.apache.cxf.service.model.SchemaInfo;
import org.apache.cxf.service.model.ServiceInfo;
import org.apache.ws.commons.schema.utils.NamespaceMap;
import org.apache.ws.commons.schema.utils.NamespacePrefixList;
import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

/**
 * Clase que contiene el main que arranca el servidor de transacciones: crea los servicios, los
 * enlaza y publica los servicios SOAP y el servicio REST en la dirección server.address de los
 * settings.
 */
public final class ServerMain {

	private static final Logger LOGGER = LoggerFactory.getLogger(ServerMain.class);

	/**
	 * The value of this property is the base of every endpoint. SOAP services go under it plus
	 * "/services/" plus the interface name, and REST under it plus "/rest".
	 */
	private static final String SERVER_ADDRESS = "server.address";
	private static final String SOAP_PATH = "/services/";
	private static final String REST_PATH = "/rest";

	/**
	 * The private constructor means only the static entry point is used.
	 */
	private ServerMain() {
	}

	/**
	 * Método main. The transactions and the directory service are plug-ins found on the classpath.
	 */
	public static void main(String[] args) {
		// This one configuration manager is handed to every component that reads settings.
		ConfigurationManager configurationManager = new ConfigurationManager();
		IdHandlerService idHandlerService = new IdHandlerService();
		TransactionStoreDelegate transactionStoreDelegate = new TransactionStoreDelegate();
		LogicalSynchronousFacade logicalSynchronousFacade = new LogicalSynchronousFacade();
		logicalSynchronousFacade.setTransactionStoreDelegate(transactionStoreDelegate);
		ErrorStream errorStream = new ErrorStream();
		// The first TransactionSecurity provider on the classpath is used, and the field is null
		// when there is none. OtmaPGApxPhysicalCommon calls it only when security.activated is
		// true.
		TransactionSecurity transactionSecurity = ServiceLoader.load(TransactionSecurity.class).findFirst().orElse(null);
		TransactionSecurityDeprovisioning deprovisioning = new TransactionSecurityDeprovisioning();
		deprovisioning.setConfigurationManager(configurationManager);
		TransactionSecurityChannelEnvironmentService channelEnvironmentService = new TransactionSecurityChannelEnvironmentService();
		channelEnvironmentService.setConfigurationManager(configurationManager);

		// Only the connector and OtmaPGApx SOAP services, plus the REST common path below, get the
		// full set of transaction checks.
		ConnectorWebServiceImpl connector = new ConnectorWebServiceImpl();
		connector.setConfigurationManager(configurationManager);
		connector.setIdHandlerService(idHandlerService);
		connector.setLogicalSynchronousFacade(logicalSynchronousFacade);
		connector.setTransactionSecurity(transactionSecurity);
		connector.setErrorStream(errorStream);
		connector.setTransactionSecurityDeprovisioning(deprovisioning);
		connector.setTransactionSecurityChannelEnvironmentService(channelEnvironmentService);
		connector.setTransactionStoreDelegate(transactionStoreDelegate);

		OtmaPGApxWebServiceImpl otmaPGApx = new OtmaPGApxWebServiceImpl();
		otmaPGApx.setConfigurationManager(configurationManager);
		otmaPGApx.setIdHandlerService(idHandlerService);
		otmaPGApx.setLogicalSynchronousFacade(logicalSynchronousFacade);
		otmaPGApx.setTransactionSecurity(transactionSecurity);
		otmaPGApx.setErrorStream(errorStream);
		otmaPGApx.setTransactionSecurityDeprovisioning(deprovisioning);
		otmaPGApx.setTransactionSecurityChannelEnvironmentService(channelEnvironmentService);
		otmaPGApx.setTransactionStoreDelegate(transactionStoreDelegate);

		// These four services get only the id handler and the facade, so none of them holds the
		// store, deprovisioning or security checkers.
		GenericWebServiceImpl generic = new GenericWebServiceImpl();
		generic.setIdHandlerService(idHandlerService);
		generic.setLogicalSynchronousFacade(logicalSynchronousFacade);
		OtmaWebServiceImpl otma = new OtmaWebServiceImpl();
		otma.setIdHandlerService(idHandlerService);
		otma.setLogicalSynchronousFacade(logicalSynchronousFacade);
		OtmaPGWebServiceImpl otmaPG = new OtmaPGWebServiceImpl();
		otmaPG.setIdHandlerService(idHandlerService);
		otmaPG.setLogicalSynchronousFacade(logicalSynchronousFacade);
		PS9WebServiceImpl ps9 = new PS9WebServiceImpl();
		ps9.setIdHandlerService(idHandlerService);
		ps9.setLogicalSynchronousFacade(logicalSynchronousFacade);

		// The same instance goes to both the common path and the REST service, so a status written
		// for a thread by one can be read by the other.
		RestErrorHandler restErrorHandler = new RestErrorHandler();
		LogsApxUtils logsApxUtils = new LogsApxUtils();
		OtmaPGApxPhysicalCommon otmaPGApxPhysicalCommon = new OtmaPGApxPhysicalCommon();
		otmaPGApxPhysicalCommon.setConfigurationManager(configurationManager);
		otmaPGApxPhysicalCommon.setIdHandlerService(idHandlerService);
		otmaPGApxPhysicalCommon.setLogicalSynchronousFacade(logicalSynchronousFacade);
		otmaPGApxPhysicalCommon.setTransactionSecurity(transactionSecurity);
		otmaPGApxPhysicalCommon.setErrorStream(errorStream);
		otmaPGApxPhysicalCommon.setTransactionSecurityDeprovisioning(deprovisioning);
		otmaPGApxPhysicalCommon.setTransactionSecurityChannelEnvironmentService(channelEnvironmentService);
		otmaPGApxPhysicalCommon.setTransactionStoreDelegate(transactionStoreDelegate);
		otmaPGApxPhysicalCommon.setRestErrorHandler(restErrorHandler);
		RamlGenerator ramlGenerator = new RamlGenerator();
		ramlGenerator.setTransactionStoreDelegate(transactionStoreDelegate);

		OtmaPGApxRestServiceImpl otmaPGApxRest = new OtmaPGApxRestServiceImpl();
		otmaPGApxRest.setErrorStream(errorStream);
		otmaPGApxRest.setRestErrorHandler(restErrorHandler);
		otmaPGApxRest.setLogsApxUtils(logsApxUtils);
		// DataFieldCreator reads pg-data-fields.properties in its constructor, so a missing or
		// unreadable file stops startup here.
		otmaPGApxRest.setDataFieldCreator(new DataFieldCreator());
		otmaPGApxRest.setLogicalProtocolUtils(new LogicalProtocolUtils());
		otmaPGApxRest.setYaml(new Yaml());
		otmaPGApxRest.setRamlGenerator(ramlGenerator);
		otmaPGApxRest.setOtmaPGApxPhysicalCommon(otmaPGApxPhysicalCommon);
		// This mapper is registered below as a JAX-RS provider with addMessageToResponse set to
		// true.
		JsonParseExceptionMapper jsonParseExceptionMapper = new JsonParseExceptionMapper();
		jsonParseExceptionMapper.setAddMessageToResponse(true);
		jsonParseExceptionMapper.setLogsApxUtils(logsApxUtils);

		String address = configurationManager.getProperty(SERVER_ADDRESS);
		// Each publish creates and starts its endpoint immediately, in this order.
		publish(address, ConnectorWebService.class, connector);
		publish(address, GenericWebService.class, generic);
		publish(address, OtmaWebService.class, otma);
		publish(address, OtmaPGWebService.class, otmaPG);
		publish(address, PS9WebService.class, ps9);
		publish(address, OtmaPGApxWebService.class, otmaPGApx);
		// A single service bean serves everything under the "/rest" path.
		JAXRSServerFactoryBean rest = new JAXRSServerFactoryBean();
		rest.setAddress(address + REST_PATH);
		rest.setServiceBean(otmaPGApxRest);
		ObjectMapper mapper = new ObjectMapper();
		// NON_NULL leaves null fields out of every JSON response body.
		mapper.setSerializationInclusion(Inclusion.NON_NULL);
		// The Jackson 1 (org.codehaus) provider reads and writes JSON with the mapper above, and
		// the exception mapper handles JSON parse errors.
		rest.setProviders(Arrays.asList(new JacksonJsonProvider(mapper), jsonParseExceptionMapper));
		rest.create();
		// Logged at WARN, so the line still appears when the threshold is set to WARN.
		LOGGER.warn("Transaction server listening on {}", address);
	}

	/**
	 * Publishes a SOAP service at address/services/InterfaceName with CXF's simple frontend and the
	 * Aegis databinding, which bind these plain interfaces, maps of files among them.
	 */
	private static void publish(String address, Class<?> service, Object implementation) {
		ServerFactoryBean factory = new ServerFactoryBean();
		// For example, OtmaPGApxWebService ends up at the address plus
		// "/services/OtmaPGApxWebService".
		factory.setAddress(address + SOAP_PATH + service.getSimpleName());
		factory.setServiceClass(service);
		factory.setServiceBean(implementation);
		factory.setDataBinding(new AegisDatabinding());
		// create() starts the endpoint; its schemas are patched afterwards.
		Server server = factory.create();
		// Aegis marks file parameters with xmime attributes without declaring that namespace in
		// the schema, which breaks ?wsdl: declare it.
		for (ServiceInfo info : server.getEndpoint().getService().getServiceInfos()) {
			for (SchemaInfo schema : info.getSchemas()) {
				// The prefixes the schema already declares are copied into a new map first, so
				// adding xmime keeps them.
				NamespacePrefixList declared = schema.getSchema().getNamespaceContext();
				NamespaceMap namespaces = new NamespaceMap();
				for (String prefix : declared.getDeclaredPrefixes()) {
					namespaces.add(prefix, declared.getNamespaceURI(prefix));
				}
				namespaces.add("xmime", "http://www.w3.org/2005/05/xmlmime");
				// The copied and extended map replaces the namespace context of each schema of
				// each service description.
				schema.getSchema().setNamespaceContext(namespaces);
			}
		}
	}
}
