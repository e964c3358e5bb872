-- Donnees d'exemple de l'annuaire (apres schema.sql). Mots de passe en clair dans les commentaires.
INSERT INTO porteur (code, nom, nom_court, email_projet, url_acces_ent) VALUES
    ('CRIF', 'ENT des lycees CRIF', 'CRIF', 'projet@crif.ent.test', 'http://crif.ent.test/'),
    ('CMED', 'ENT des colleges CMED', 'CMED', 'projet@cmed.ent.test', 'http://cmed.ent.test/');

INSERT INTO etablissement (id, uai, nom, code_porteur) VALUES
    (1, '0750001A', 'Lycee Jean Moulin', 'CRIF'),
    (2, '0750002B', 'Lycee Victor Hugo', 'CRIF'),
    (3, '0130003C', 'College Louis Pasteur', 'CMED');

INSERT INTO classe (id, code, etablissement_id) VALUES
    (1, '2NDE1', 1), (2, 'TS2', 1), (3, '1ES1', 2), (4, '6A', 3);

INSERT INTO personne (id, categorie, login, mot_passe, alias, nom_usage, prenom, email, date_naissance,
        compte_initialise, etablissement_id) VALUES
    -- Eleve-2024 (MD5)
    (1, 'ELEVE', 'eleve.martin', 'PI55cKlxGwXi+dvFhNA5SA==', 'eleve.martin', 'MARTIN', 'Lucas', 'lucas.martin@ent.test', '2008-03-14', true, 1),
    -- Eleve-2024 (MD5)
    (2, 'ELEVE', 'eleve.emma', 'PI55cKlxGwXi+dvFhNA5SA==', 'eleve.emma', 'MARTIN', 'Emma', 'emma.martin@ent.test', '2006-09-02', true, 1),
    -- Prof-2024 (en clair)
    (3, 'PERS_EDUC_NAT', 'prof.durand', 'Prof-2024', 'prof.durand', 'DURAND', 'Claire', 'claire.durand@ent.test', '1980-05-20', true, 1),
    -- Cpe-2024 (MD5)
    (4, 'PERS_EDUC_NAT', 'cpe.petit', '411K9+jxME7Z7WiM6BTmPA==', 'cpe.petit', 'PETIT', 'Marc', 'marc.petit@ent.test', '1975-11-03', true, 1),
    -- Parent-2024 (MD5)
    (5, 'PERS_RELATION', 'parent.martin', 'MJHXILnQw8D7rM1jPN6jEA==', 'parent.martin', 'MARTIN', 'Sophie', 'sophie.martin@ent.test', '1978-01-30', true, NULL),
    -- Invite-2024 (en clair)
    (6, 'AUTRE', 'invite.leroy', 'Invite-2024', 'invite.leroy', 'LEROY', 'Paul', 'paul.leroy@ent.test', NULL, true, NULL),
    -- Admin-2024 (MD5) ; connexion administrateur : admin.dir.moreau
    (7, 'PERS_EDUC_NAT', 'dir.moreau', 'cgdBVwvhxRfq0k6hmOLFyA==', 'dir.moreau', 'MOREAU', 'Anne', 'anne.moreau@ent.test', '1970-02-11', true, 1),
    -- Corresp-2024 (MD5) ; connexion correspondant de deploiement : deploi.corresp.roux
    (8, 'AUTRE', 'corresp.roux', 'a+t8188xFVRbYN8LYfWltg==', 'corresp.roux', 'ROUX', 'Julie', 'julie.roux@ent.test', NULL, true, NULL),
    -- Suspendu-2024 (MD5)
    (9, 'ELEVE', 'eleve.suspendu', 'wmfhLsYTqHr8k+fhznWPIQ==', 'eleve.suspendu', 'FAURE', 'Hugo', 'hugo.faure@ent.test', '2007-06-06', true, 1),
    -- Supprime-2024 (en clair)
    (10, 'PERS_EDUC_NAT', 'prof.supprime', 'Supprime-2024', 'prof.supprime', 'BLANC', 'Louis', 'louis.blanc@ent.test', '1965-04-04', true, 2),
    -- Bienvenue1 (en clair, mot de passe initial)
    (11, 'ELEVE', 'eleve.nouveau', 'Bienvenue1', 'eleve.nouveau', 'GIRARD', 'Lea', 'lea.girard@ent.test', '2007-12-12', false, 2),
    -- Reinit-2024 (MD5, mot de passe reinitialise)
    (12, 'PERS_EDUC_NAT', 'prof.lambert', 'Y0ZYOYnqxUD9LtZlVEcgrw==', 'prof.lambert', 'LAMBERT', 'Nina', 'nina.lambert@ent.test', '1982-08-08', true, 2),
    -- Garcia-2024 (MD5)
    (13, 'ELEVE', 'eleve.garcia', 'FTX+1ndM+hzcaHTFBub5aA==', 'eleve.garcia', 'GARCIA', 'Tom', 'tom.garcia@ent.test', '2012-10-10', true, 3),
    -- Activation1 (en clair, compte parent a activer avec le code 13 de l'eleve)
    (14, 'PERS_RELATION', 'parent.garcia', 'Activation1', 'parent.garcia', 'GARCIA', 'Ines', 'ines.garcia@ent.test', '1984-07-07', false, NULL);

-- second mot de passe (scolarite) : 246810 en MD5 pour l'enseignant, 135790 en clair pour la CPE
UPDATE personne SET second_password = 'tq8/GUWOyOb6/47h4EQOyw==' WHERE id = 3;
UPDATE personne SET second_password = '135790' WHERE id = 4;
UPDATE personne SET telephone_personnel = '0140000001', telephone_portable = '0600000001',
    ville_personnelle = 'Paris', code_postal_personnelle = '75011' WHERE id = 5;
UPDATE personne SET ville_personnelle = 'Marseille', code_postal_personnelle = '13001' WHERE id = 14;
UPDATE personne SET date_suspension = '2024-01-15 08:00:00' WHERE id = 9;
UPDATE personne SET date_suppression = '2024-02-01 08:00:00' WHERE id = 10;
UPDATE personne SET mot_passe_reinitialise = true WHERE id = 12;
-- reponse secrete : MD5 de PARIS (reponse en majuscules)
UPDATE personne SET question_secrete = 'Ville de naissance ?', reponse_secrete = 'kkyhcd75OR9hYTbTc9zX3A==' WHERE id IN (1, 3, 4, 5);

INSERT INTO profil (personne_id, etablissement_id, profil) VALUES
    (1, 1, 'PROFIL_ELEVE'), (2, 1, 'PROFIL_ELEVE'), (3, 1, 'PROFIL_ENSEIGNANT'), (4, 1, 'PROFIL_PERSONNEL'),
    (5, 1, 'PROFIL_PARENT'), (6, 2, 'PROFIL_INVITE'), (7, 1, 'PROFIL_PERSONNEL'),
    (7, 1, 'PROFIL_UTILISATEUR_ADMINISTRATEUR'), (9, 1, 'PROFIL_ELEVE'), (10, 2, 'PROFIL_ENSEIGNANT'),
    (11, 2, 'PROFIL_ELEVE'), (12, 2, 'PROFIL_ENSEIGNANT'), (13, 3, 'PROFIL_ELEVE'), (14, 3, 'PROFIL_PARENT');

-- charte acceptee (pas pour l'invite, le compte non initialise ni le parent a activer)
INSERT INTO charte (personne_id, code_porteur) VALUES
    (1, 'CRIF'), (2, 'CRIF'), (3, 'CRIF'), (4, 'CRIF'), (5, 'CRIF'), (7, 'CRIF'), (9, 'CRIF'), (10, 'CRIF'),
    (12, 'CRIF'), (13, 'CMED');

INSERT INTO classe_eleve (classe_id, eleve_id) VALUES (1, 1), (2, 2), (1, 9), (3, 11), (4, 13);
INSERT INTO classe_enseignant (classe_id, enseignant_id) VALUES (1, 3), (2, 3), (3, 10), (3, 12);

-- le lien avec Lucas est valide, celui avec Emma ne l'est pas encore
INSERT INTO lien_parent_eleve (parent_id, eleve_id, valide) VALUES (5, 1, true), (5, 2, false), (14, 13, false);

INSERT INTO fonction (personne_id, etablissement_id, code) VALUES (4, 1, 'EDU'), (7, 1, 'DIR');

INSERT INTO groupe_portail (id, nom, etablissement_id, classe_id, profil) VALUES
    (1, 'Lycee Jean Moulin', 1, NULL, NULL),
    (2, 'Eleves 2NDE1', 1, 1, 'PROFIL_ELEVE'),
    (3, 'Parents 2NDE1', 1, 1, 'PROFIL_PARENT'),
    (4, 'Parents TS2', 1, 2, 'PROFIL_PARENT'),
    (5, 'Enseignants Jean Moulin', 1, NULL, 'PROFIL_ENSEIGNANT'),
    (6, 'Parents 6A', 3, 4, 'PROFIL_PARENT'),
    (7, 'Annonces ENT', NULL, NULL, NULL);

INSERT INTO membre_groupe_portail (groupe_id, personne_id) VALUES
    (1, 1), (1, 2), (1, 3), (1, 4), (1, 5), (1, 7), (2, 1), (3, 5), (5, 3), (7, 1), (7, 3), (7, 5), (7, 13);
