package com.fenvelin.belveria.persistence;

import java.io.Serializable;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.id.SequenceGenerator;

public class UseIdOrGenerateGenerator extends SequenceGenerator {
	// Keeps an identifier already set on the entity, otherwise draws one from the sequence
	@Override
	public Serializable generate(SharedSessionContractImplementor session, Object obj)
			throws HibernateException {

		Serializable id = session.getEntityPersister(null, obj).getClassMetadata()
				.getIdentifier(obj, session);

		return id != null ? id : super.generate(session, obj);

	}
}
