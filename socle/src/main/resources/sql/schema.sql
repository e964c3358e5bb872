-- Annuaire ENT (PostgreSQL, base "ent"). Rejouable : supprime puis recree les tables.
SET client_min_messages = warning;
-- Chargement : psql -h 127.0.0.1 -U postgres -d ent -f schema.sql -f donnees.sql
DROP TABLE IF EXISTS membre_groupe_portail, groupe_portail, fonction, lien_parent_eleve, classe_enseignant,
    classe_eleve, classe, charte, profil, personne, etablissement, porteur CASCADE;

CREATE TABLE porteur (
    code          varchar(20) PRIMARY KEY,
    nom           varchar(100) NOT NULL,
    nom_court     varchar(50) NOT NULL,
    email_projet  varchar(100) NOT NULL,
    url_acces_ent varchar(200) NOT NULL
);

CREATE TABLE etablissement (
    id           bigint PRIMARY KEY,
    uai          varchar(8) NOT NULL UNIQUE,
    nom          varchar(100) NOT NULL,
    code_porteur varchar(20) NOT NULL REFERENCES porteur
);

-- categorie : ELEVE, PERS_EDUC_NAT (enseignant, personnel), PERS_RELATION (parent), AUTRE (invite, correspondant)
-- mot_passe : 24 caracteres = MD5 en Base64, sinon en clair (de meme pour second_password)
CREATE TABLE personne (
    id                       bigint PRIMARY KEY,
    categorie                varchar(20) NOT NULL CHECK (categorie IN ('ELEVE', 'PERS_EDUC_NAT', 'PERS_RELATION', 'AUTRE')),
    login                    varchar(100) NOT NULL UNIQUE,
    mot_passe                varchar(100) NOT NULL,
    alias                    varchar(100),
    nom_usage                varchar(100) NOT NULL,
    prenom                   varchar(100) NOT NULL,
    email                    varchar(200),
    date_naissance           date,
    date_connexion           timestamp,
    date_suspension          timestamp,
    date_suppression         timestamp,
    compte_initialise        boolean NOT NULL DEFAULT false,
    mot_passe_reinitialise   boolean NOT NULL DEFAULT false,
    question_secrete         varchar(200),
    reponse_secrete          varchar(100),
    etablissement_id         bigint REFERENCES etablissement,
    telephone_personnel      varchar(20),
    telephone_portable       varchar(20),
    telephone_professionnel  varchar(20),
    ville_personnelle        varchar(100),
    code_postal_personnelle  varchar(6),
    second_password          varchar(100),
    nombre_identification_ko integer NOT NULL DEFAULT 0
);

-- profil : nom d'une constante de ProfilEnum
CREATE TABLE profil (
    personne_id      bigint NOT NULL REFERENCES personne ON DELETE CASCADE,
    etablissement_id bigint NOT NULL REFERENCES etablissement,
    profil           varchar(40) NOT NULL,
    PRIMARY KEY (personne_id, etablissement_id, profil)
);

CREATE TABLE charte (
    personne_id      bigint NOT NULL REFERENCES personne ON DELETE CASCADE,
    code_porteur     varchar(20) NOT NULL REFERENCES porteur,
    date_acceptation timestamp NOT NULL DEFAULT now(),
    PRIMARY KEY (personne_id, code_porteur)
);

CREATE TABLE classe (
    id               bigint PRIMARY KEY,
    code             varchar(30) NOT NULL,
    etablissement_id bigint NOT NULL REFERENCES etablissement
);

CREATE TABLE classe_eleve (
    classe_id bigint NOT NULL REFERENCES classe,
    eleve_id  bigint NOT NULL REFERENCES personne ON DELETE CASCADE,
    PRIMARY KEY (classe_id, eleve_id)
);

CREATE TABLE classe_enseignant (
    classe_id     bigint NOT NULL REFERENCES classe,
    enseignant_id bigint NOT NULL REFERENCES personne ON DELETE CASCADE,
    PRIMARY KEY (classe_id, enseignant_id)
);

CREATE TABLE lien_parent_eleve (
    parent_id bigint NOT NULL REFERENCES personne ON DELETE CASCADE,
    eleve_id  bigint NOT NULL REFERENCES personne ON DELETE CASCADE,
    valide    boolean NOT NULL DEFAULT false,
    PRIMARY KEY (parent_id, eleve_id)
);

-- code : DIR, EDU, CTR, CPD, COR, SUR, AED, ADF, COL
CREATE TABLE fonction (
    personne_id      bigint NOT NULL REFERENCES personne ON DELETE CASCADE,
    etablissement_id bigint NOT NULL REFERENCES etablissement,
    code             varchar(3) NOT NULL,
    PRIMARY KEY (personne_id, etablissement_id, code)
);

-- groupe du portail, d'un etablissement (ou aucun), eventuellement d'une classe et d'un public (profil)
CREATE TABLE groupe_portail (
    id               bigint PRIMARY KEY,
    nom              varchar(100) NOT NULL,
    etablissement_id bigint REFERENCES etablissement,
    classe_id        bigint REFERENCES classe,
    profil           varchar(40)
);

CREATE TABLE membre_groupe_portail (
    groupe_id   bigint NOT NULL REFERENCES groupe_portail ON DELETE CASCADE,
    personne_id bigint NOT NULL REFERENCES personne ON DELETE CASCADE,
    PRIMARY KEY (groupe_id, personne_id)
);
