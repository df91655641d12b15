/*
 * Host stand-in: the p2 provisioning agent of the installed product. p2's own services need the
 * OSGi runtime and the product's profile, which the host stand-in does not have, so this agent
 * serves just what UpdateOperation and the provisioning job call, on p2's own classes:
 *   - a profile registry whose self profile holds the product's installed root unit;
 *   - a metadata repository manager for the plainest repository format: a folder with one entry,
 *     file or folder, named <unit id>_<version> for each version it offers;
 *   - a planner whose updates for a unit are the newer units of its id in the repositories set on
 *     the provisioning context, and whose plan installs the request's additions;
 *   - an engine that looks for each unit of the plan in those repositories again and records it
 *     as installed; a unit that is no longer there fails the install.
 */
package com.pelviza.efx.host;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.engine.Profile;
import org.eclipse.equinox.internal.p2.engine.ProvisioningPlan;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IPhaseSet;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.planner.IPlanner;
import org.eclipse.equinox.p2.planner.IProfileChangeRequest;
import org.eclipse.equinox.p2.query.CollectionResult;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.IRepositoryReference;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.spi.AbstractMetadataRepository;

public class HostProvisioningAgent implements IProvisioningAgent {

	private final Map<String, Object> services = new HashMap<String, Object>();
	private final Profile profile;

	/**
	 * @param productId The id of the product's installed root unit.
	 * @param version Its installed version.
	 */
	public HostProvisioningAgent(String productId, String version) {
		profile = new Profile(this, "HostProfile", null, null);
		install(unit(productId, version));
		services.put(IProfileRegistry.SERVICE_NAME, only(IProfileRegistry.class, "getProfile", args -> profile));
		services.put(IMetadataRepositoryManager.SERVICE_NAME, only(IMetadataRepositoryManager.class, "loadRepository", args -> loadRepository((URI) args[0])));
		services.put(IPlanner.SERVICE_NAME, new Planner());
		services.put(IEngine.SERVICE_NAME, new Engine());
	}

	@Override
	public Object getService(String serviceName) {
		return services.get(serviceName);
	}

	@Override
	public void registerService(String serviceName, Object service) {
		services.put(serviceName, service);
	}

	@Override
	public void unregisterService(String serviceName, Object service) {
		services.remove(serviceName, service);
	}

	@Override
	public void stop() {
	}

	private void install(IInstallableUnit unit) {
		profile.addInstallableUnit(unit);
		profile.setInstallableUnitProperty(unit, IProfile.PROP_PROFILE_ROOT_IU, Boolean.TRUE.toString());
	}

	private static IInstallableUnit unit(String id, String version) {
		MetadataFactory.InstallableUnitDescription description = new MetadataFactory.InstallableUnitDescription();
		description.setId(id);
		description.setVersion(Version.create(version));
		return MetadataFactory.createInstallableUnit(description);
	}

	/**
	 * A repository of the given folder; its entries are read when it is queried.
	 */
	private Object loadRepository(URI location) throws ProvisionException {
		File folder = new File(location);
		if (!folder.isDirectory())
			throw new ProvisionException("Cannot read the repository " + location);
		return new AbstractMetadataRepository(this, location.toString(), "host.folder", "1", location, null, null, null) {
			@Override
			public void initialize(RepositoryState state) {
			}

			@Override
			public Collection<IRepositoryReference> getReferences() {
				return Collections.emptyList();
			}

			@Override
			public IQueryResult<IInstallableUnit> query(IQuery<IInstallableUnit> query, IProgressMonitor monitor) {
				List<IInstallableUnit> units = new ArrayList<IInstallableUnit>();
				String[] entries = folder.list();
				for (String entry : entries == null ? new String[0] : entries) {
					int separator = entry.lastIndexOf('_');
					if (separator > 0)
						units.add(unit(entry.substring(0, separator), entry.substring(separator + 1)));
				}
				return query.perform(units.iterator());
			}
		};
	}

	private interface Call {
		Object apply(Object[] args) throws Exception;
	}

	/**
	 * A service of the given type with the one method that is called.
	 */
	private static <T> T only(Class<T> type, String method, Call call) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, m, args) -> {
			if (m.getName().equals(method))
				return call.apply(args);
			if (m.getDeclaringClass() == Object.class)
				return m.getName().equals("equals") ? proxy == args[0] : m.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getSimpleName();
			throw new UnsupportedOperationException(m.getName());
		}));
	}

	private class Planner implements IPlanner {

		@Override
		public IQueryResult<IInstallableUnit> updatesFor(IInstallableUnit iu, ProvisioningContext context, IProgressMonitor monitor) {
			List<IInstallableUnit> newer = new ArrayList<IInstallableUnit>();
			for (IInstallableUnit unit : context.getMetadata(monitor).query(QueryUtil.createLatestQuery(QueryUtil.createIUQuery(iu.getId())), monitor))
				if (unit.getVersion().compareTo(iu.getVersion()) > 0)
					newer.add(unit);
			return new CollectionResult<IInstallableUnit>(newer);
		}

		@Override
		public IProvisioningPlan getProvisioningPlan(IProfileChangeRequest request, ProvisioningContext context, IProgressMonitor monitor) {
			ProvisioningPlan plan = new ProvisioningPlan(profile, null, context);
			request.getRemovals().forEach(plan::removeInstallableUnit);
			request.getAdditions().forEach(plan::addInstallableUnit);
			return plan;
		}

		@Override
		public IProvisioningPlan getDiffPlan(IProfile currentProfile, IProfile targetProfile, IProgressMonitor monitor) {
			throw new UnsupportedOperationException();
		}

		@Override
		public IProfileChangeRequest createChangeRequest(IProfile profileToChange) {
			throw new UnsupportedOperationException();
		}
	}

	private class Engine implements IEngine {

		@Override
		public IStatus perform(IProvisioningPlan plan, IPhaseSet phaseSet, IProgressMonitor monitor) {
			SubMonitor sub = SubMonitor.convert(monitor, 2);
			IQueryable<IInstallableUnit> offered = plan.getContext().getMetadata(sub.split(1));
			IQueryResult<IInstallableUnit> additions = plan.getAdditions().query(QueryUtil.ALL_UNITS, null);
			for (IInstallableUnit unit : additions)
				if (offered.query(QueryUtil.createIUQuery(unit), null).isEmpty())
					return Status.error("No repository found containing " + unit);
			plan.getRemovals().query(QueryUtil.ALL_UNITS, null).forEach(profile::removeInstallableUnit);
			additions.forEach(HostProvisioningAgent.this::install);
			sub.worked(1);
			return Status.OK_STATUS;
		}

		@Override
		public IStatus perform(IProvisioningPlan plan, IProgressMonitor monitor) {
			return perform(plan, null, monitor);
		}

		@Override
		public IProvisioningPlan createPlan(IProfile profile, ProvisioningContext context) {
			return new ProvisioningPlan(profile, null, context);
		}
	}
}
